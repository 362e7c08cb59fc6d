/*
 * Static entry point: init stores the application context that the rest of the SDK reads through
 * getContext and hands setup to the DynamicApi's initializer; the two ad objects come from the
 * same DynamicApi.
 */
package com.zenrovik.ads;

import android.content.Context;

import com.zenrovik.ads.internal.core.DynamicApi;
import com.zenrovik.ads.internal.core.DynamicApiImpl;
import com.zenrovik.ads.internal.core.WudiInterstitial;
import com.zenrovik.ads.internal.core.WudiRewardedVideo;

/**
 * The SDK's start: an app calls init once, then takes the interstitial and the rewarded video.
 */
public class WudiAd {

    /**
     * Made once at class load; every getter goes through it.
     */
    private static final DynamicApi sDynamicApi = new DynamicApiImpl();
    private static Context sContext;
    /**
     * Set as soon as the initializer's init returns, which may be before the listener is told.
     */
    private static volatile boolean sInitialized;

    private WudiAd() {
    }

    /**
     * Keeps the application context, then runs the SDK's init; the listener is told on the main
     * thread.
     */
    public static void init(Context context, SdkInitializedListener listener) {
        // Until this runs getContext returns null, so SDK code that reads the context needs init
        // to have run first.
        sContext = context.getApplicationContext();
        sDynamicApi.getSdkInitializer().init(sContext, listener);
        sInitialized = true;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    public static WudiInterstitial getWudiInterstitial() {
        return sDynamicApi.getWudiInterstitial();
    }

    public static WudiRewardedVideo getWudiRewardedVideo() {
        return sDynamicApi.getWudiRewardedVideo();
    }
}
