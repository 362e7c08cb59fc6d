package com.zenrovik.ads.internal.model;

import android.os.Parcelable;

/**
 * What the player screen shows of a campaign.
 */
public interface UICampaign extends Parcelable {
    boolean isPlayable();

    /**
     * 2 is an interstitial, any other a rewarded video.
     */
    int getUIType();

    int getUIEndType();

    /**
     * Seconds before the close control shows.
     */
    long getUIPlayTime();

    String getUIEndCard();

    String getUIIcon();

    String getUITitle();

    String getUIDescription();

    String getUIButtonText();

    String getUIPlayUrl();

    boolean isHtmlEndCard();
}
