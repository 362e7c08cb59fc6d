/*
 * Serves web requests from a disk cache: interceptRequest maps each URL to a file, fetches it once
 * through fetch if absent, and answers with a stream of that file. The Builder only carries the
 * application context; WebViewCacheInterceptorInst holds the one instance that CacheWebView uses.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.MD5Utils;

import java.io.File;
import java.io.FileInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers a web view's GET requests from files under the SDK's cache folder, named by the MD5 of
 * their URL, and fetches through OkHttp what the cache lacks. Anything else goes to the network.
 */
public class WebViewCacheInterceptor {

    /**
     * The wudi_ad/web folder under the app's cache folder; fetch creates it when first needed.
     */
    private final File mCacheDir;
    private final OkHttpClient mClient = new OkHttpClient();

    private WebViewCacheInterceptor(Builder builder) {
        mCacheDir = new File(builder.mContext.getCacheDir(), "wudi_ad/web");
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        // https URLs also pass the startsWith check.
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !url.startsWith("http")) {
            return null;
        }
        // The same URL always maps to the same file, so a cached file is reused with no expiry
        // check.
        File file = new File(mCacheDir, MD5Utils.getStringMD5(url));
        try {
            // An existing file is served as is; only a missing one is fetched, and a failed fetch
            // gives null.
            if (!file.isFile() && !fetch(url, file)) {
                return null;
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // The MIME type comes from the URL's extension, or text/html when it is unknown; the
            // encoding is always given as utf-8.
            return new WebResourceResponse(mimeType != null ? mimeType : "text/html", "utf-8", new FileInputStream(file));
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
            return null;
        }
    }

    /**
     * Runs the request on the calling thread; try-with-resources closes the response on every
     * path.
     */
    private boolean fetch(String url, File file) throws Exception {
        try (Response response = mClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            mCacheDir.mkdirs();
            // Writing under a .tmp name and renaming only after a full write keeps a half-written
            // file from being served under the final name.
            File temp = new File(file.getPath() + ".tmp");
            return IOUtils.writeResponseBodyToFile(response.body(), temp) && temp.renameTo(file);
        }
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            // Only the application context is kept, so the interceptor does not hold an activity.
            mContext = context.getApplicationContext();
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
