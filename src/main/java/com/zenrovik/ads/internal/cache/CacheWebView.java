/*
 * Sets up a WebView that offers every request to the SDK's web cache first.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that asks the shared WebViewCacheInterceptor for each request it makes, so a preloaded
 * end card is served from the SDK's cache.
 */
public class CacheWebView extends WebView {

    public CacheWebView(Context context) {
        super(context);
        // JavaScript is on for every instance.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null answer, whether from a non-GET request, a failed fetch or an interceptor
                // not yet set up, lets the WebView load the resource itself.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }
        });
    }
}
