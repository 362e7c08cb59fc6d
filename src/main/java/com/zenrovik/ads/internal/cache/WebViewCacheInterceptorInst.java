/*
 * Holds the single interceptor behind a static accessor so web views created anywhere can share
 * it.
 */
package com.zenrovik.ads.internal.cache;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * The process's one WebViewCacheInterceptor; before init it intercepts nothing.
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst sInstance = new WebViewCacheInterceptorInst();

    /**
     * volatile so an init on one thread is seen by web views making requests on another; a later
     * init replaces the earlier interceptor.
     */
    private volatile WebViewCacheInterceptor mInterceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return sInstance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mInterceptor = builder.build();
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Read once into a local so the null check and the call use the same instance.
        WebViewCacheInterceptor interceptor = mInterceptor;
        return interceptor != null ? interceptor.interceptRequest(request) : null;
    }
}
