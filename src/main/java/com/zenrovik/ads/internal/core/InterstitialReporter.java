/*
 * Sends the interstitial reports to the server through ApiManager's service: impressions, clicks,
 * bidding results and dislikes for apps that are already installed, passing the stored country to
 * the endpoints that take one. Every call uses SimpleCallback except the click report, whose
 * ClickCallback retries. The log, register and age reports are inherited from Reporter.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;

public class InterstitialReporter extends Reporter implements AdReportApi{

    private static final String TAG = "InterstitialReporter";
    @Override
    public void reportImpression(Campaign campaign, String ua) {
        Log.d(TAG,String.format("%s report impression sub_task_id is %s ,ua is %s", TAG,campaign.getSub_task_id(), ua));
        ApiManager.getInstance().getService().reportInterImpression(ResourceManager.getInstance().getCountry(), campaign.getEcpm(), campaign.getIs_normal(), String.valueOf(campaign.getSub_task_id()), ua).enqueue(new SimpleCallback<>());

    }

    @Override
    public void reportDislike(List<Campaign> invalidCampaigns) {
        // A null or empty list sends null; otherwise the bundle IDs go as a JSON array string,
        // e.g. ["a","b"].
        String bundleIds = null;
        if (invalidCampaigns != null && invalidCampaigns.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (Campaign c : invalidCampaigns) {
                ids.add(c.getBundle_id());
            }
            bundleIds = new JSONArray(ids).toString();
        }
        ApiManager.getInstance().getService().reportInterDislike(ResourceManager.getInstance().getCountry(), bundleIds).enqueue(new SimpleCallback<>());
    }

    @Override
    public void reportClick(Campaign campaign) {
        Log.d(TAG,String.format("%s report click sub_task_id is %s", TAG,campaign.getSub_task_id()));
        ApiManager.getInstance().getService().reportInterClick(ResourceManager.getInstance().getCountry(), String.valueOf(campaign.getSub_task_id())).enqueue(new ClickCallback());
    }

    /**
     * The click report's callback, shared with the rewarded video's reporter.
     */
    static class ClickCallback extends RetryCallback<ServerModel<String>> {
        ClickCallback() {
            // Passes 3 to RetryCallback; onResponse calls its retry(call) when a response is bad.
            super(3);
        }

        @Override
        public void onResponse(Call<ServerModel<String>> call, Response<ServerModel<String>> response) {
            ServerModel<String> body = response.body();
            // An HTTP error, a missing body or a non-success code each trigger a retry.
            if (!response.isSuccessful() || body == null || body.getCode() != ServerModel.CODE_SUCCESS) {
                retry(call);
            }
        }
    }

    @Override
    public void reportBidding(Campaign campaign, String bid_ecpm, boolean winner) {
        Log.d(TAG,String.format("%s report bidding for bid_ecpm:%s ecpm:%s winner:%s ad_id:%s",TAG, bid_ecpm, campaign.getEcpm(), winner ? "1" : "0", campaign.getAd_id()));
        // The winner flag is sent as "1" or "0", the same as in the log line.
        ApiManager.getInstance().getService().reportInterBidding(campaign.getAd_id(), campaign.getEcpm(), bid_ecpm, winner ? "1" : "0").enqueue(new SimpleCallback<>());
    }
}
