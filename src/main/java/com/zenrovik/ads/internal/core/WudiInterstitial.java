package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiInterstitialListener;

public interface WudiInterstitial {
    void load();

    boolean hasInterstitial();

    /**
     * True when a loaded interstitial's eCPM beats the bid.
     */
    boolean hasInterstitial(double bidding);

    void showInterstitial();

    void addInterstitialListener(WudiInterstitialListener listener);

    void removeInterstitialListener(WudiInterstitialListener listener);
}
