package com.zenrovik.ads.internal.core;

import android.content.Context;

import com.zenrovik.ads.SdkInitializedListener;

/**
 * The SDK's init, which WudiAd.init runs.
 */
public interface SdkInitializer {
    void init(Context context, SdkInitializedListener initializedListener);
}
