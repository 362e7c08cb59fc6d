package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Sends rewarded-video events to the server's rewarded endpoints. Only clicks are retried.
 */
public class RewardedVideoReporter extends Reporter implements AdReportApi {

    private static final String TAG = "RewardedVideoReporter";

    @Override
    public void reportImpression(Campaign campaign, String ua) {
        Log.d(TAG, String.format("%s report impression sub_task_id is %s ,ua is %s", TAG, campaign.getSub_task_id(), ua));
        ApiManager.getInstance().getService().reportRewardedImpression(ResourceManager.getInstance().getCountry(), campaign.getEcpm(), campaign.getIs_normal(), String.valueOf(campaign.getSub_task_id()), ua).enqueue(new SimpleCallback<>());
    }

    @Override
    public void reportDislike(List<Campaign> invalidCampaigns) {
        List<String> ids = new ArrayList<>();
        for (Campaign c : invalidCampaigns) {
            ids.add(c.getBundle_id());
        }
        ApiManager.getInstance().getService().reportRewardedDislike(ResourceManager.getInstance().getCountry(), new JSONArray(ids).toString()).enqueue(new SimpleCallback<>());
    }

    @Override
    public void reportClick(Campaign campaign) {
        Log.d(TAG, String.format("%s report click sub_task_id is %s", TAG, campaign.getSub_task_id()));
        ApiManager.getInstance().getService().reportRewardedClick(ResourceManager.getInstance().getCountry(), String.valueOf(campaign.getSub_task_id())).enqueue(new InterstitialReporter.ClickCallback());
    }

    /**
     * A rewarded video takes no bid, so there is none to report.
     */
    @Override
    public void reportBidding(Campaign campaign, String bid_ecpm, boolean winner) {
    }
}
