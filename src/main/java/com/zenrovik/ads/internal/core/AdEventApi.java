/*
 * Contract through which the player reports one campaign's life, from start through click and
 * completion to close or error.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.internal.model.UICampaign;

/**
 * The player's events for one campaign.
 */
public interface AdEventApi {
    void dispatchPlayerStarted(Activity activity, UICampaign campaign, String ua);

    void dispatchPlayerCompleted(Activity activity, UICampaign campaign);

    void dispatchPlayerClicked(Activity activity, UICampaign campaign);

    /**
     * Close is the only event given no Activity.
     */
    void dispatchPlayerClosed(UICampaign campaign);

    void dispatchPlayerError(Activity activity, UICampaign campaign, String reason, boolean deleteFile);
}
