/*
 * Callbacks an app registers on the interstitial for its load, play, click and close events.
 */
package com.zenrovik.ads;

public interface WudiInterstitialListener {
    void onInterstitialLoadSuccess();

    void onInterstitialStarted();

    void onInterstitialCompleted();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
