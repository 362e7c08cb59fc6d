/*
 * Report calls for one ad type, on top of those in ReportApi.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;

import java.util.List;

/**
 * Reports of one ad type.
 */
public interface AdReportApi extends ReportApi {
    void reportImpression(Campaign campaign, String ua);

    /**
     * Takes a list, so several campaigns are reported in one call.
     */
    void reportDislike(List<Campaign> invalidCampaigns);

    void reportClick(Campaign campaign);

    void reportBidding(Campaign campaign, String bid_ecpm, boolean winner);
}
