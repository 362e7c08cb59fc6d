package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiRewardedVideoListener;

public interface WudiRewardedVideo {
    void load();

    boolean hasRewardedVideo();

    void showRewardedVideo();

    void addRewardedVideoListener(WudiRewardedVideoListener listener);

    void removeRewardedVideoListener(WudiRewardedVideoListener listener);
}
