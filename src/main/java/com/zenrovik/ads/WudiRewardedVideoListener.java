/*
 * Callbacks an app registers on the rewarded video; the completion callback is where the app
 * grants the reward.
 */
package com.zenrovik.ads;

public interface WudiRewardedVideoListener {
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoStarted();

    /**
     * The reward: the video was watched to its end.
     */
    void onRewardedVideoCompleted();

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();
}
