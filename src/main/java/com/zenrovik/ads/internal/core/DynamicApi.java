package com.zenrovik.ads.internal.core;

/**
 * @hide
 */
public interface DynamicApi {
    SdkInitializer getSdkInitializer();

    ResourceApi getResourceApi();

    WudiRewardedVideo getWudiRewardedVideo();

    WudiInterstitial getWudiInterstitial();
}
