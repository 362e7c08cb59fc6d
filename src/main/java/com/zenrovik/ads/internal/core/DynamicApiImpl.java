/*
 * Hands out the SDK's singletons through DynamicApi: initialization and resource access come from
 * ResourceManager, and the ad types come from the RewardedVideo and Interstitial singletons.
 */
package com.zenrovik.ads.internal.core;

/**
 * @hide
 */
public class DynamicApiImpl implements DynamicApi {

    public SdkInitializer getSdkInitializer() {
        return ResourceManager.getInstance();
    }

    public ResourceApi getResourceApi() {
        return ResourceManager.getInstance().getResourceApi();
    }

    public WudiRewardedVideo getWudiRewardedVideo() {
        return RewardedVideo.getInstance();
    }

    public WudiInterstitial getWudiInterstitial() {
        return Interstitial.getInstance();
    }

}
