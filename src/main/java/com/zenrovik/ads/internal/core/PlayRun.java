/*
 * Starts PlayerActivity for one campaign from the SDK's context, passing group as an extra. Before
 * starting, it sets a ResourceApiWrapper for the campaign as ResourceManager's current resource
 * API and preloads the end card: the HTML end card when the wrapper reports one, otherwise the
 * campaign's images.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.content.Intent;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Campaign;

/**
 * @hide
 */
public class PlayRun implements Runnable {
    private final Campaign campaign;
    private int group;

    public PlayRun(Campaign campaign, int group) {
        this.campaign = campaign;
        this.group = group;
    }

    @Override
    public void run() {
        Context context = WudiAd.getContext();
        Intent playerIntent = new Intent(context, PlayerActivity.class);
        playerIntent.putExtra("group", group);
        // NEW_TASK is needed because the SDK context may not be an Activity, and Android then
        // refuses to start the activity without it.
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResourceApiWrapper resourceApiWrapper = new ResourceApiWrapper(campaign);
        ResourceManager.getInstance().setResourceApi(resourceApiWrapper);
        if (resourceApiWrapper.isHtmlEndCard()) {
            ResourceManager.getInstance().preload(context, this.campaign.getMedia().getEnd_card());
        } else {
            //prepare endcard
            ResourceManager.getInstance().preloadImage(this.campaign);
        }
        context.startActivity(playerIntent);
    }
}
