/*
 * Retrofit declaration of the server's endpoints: one streaming download by URL, and form POSTs
 * for registration, logging and the age answer. Each ad type also has a campaign list and
 * impression, dislike and click reports, and interstitials alone have bidding. Each method returns
 * a Retrofit Call that the caller must execute or enqueue; every reply except the download comes
 * as a ServerModel.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The ad server's API. A null field is left out of the form.
 */
public interface ApiService {

    @Streaming
    @GET
    Call<ResponseBody> download(@Url String path);

    /**
     * Relative paths such as register resolve against the base URL, which is why that base must
     * end in a slash.
     */
    @FormUrlEncoded
    @POST("register")
    Call<ServerModel<String>> register(@Field("device_info") String deviceInfo);

    @FormUrlEncoded
    @POST("log")
    Call<ServerModel<String>> log(@Field("country") String country, @Field("event") String event,
                                  @Field("message") String message, @Field("extra") String extra);

    /**
     * The answer is sent as a string field, not a boolean.
     */
    @FormUrlEncoded
    @POST("age")
    Call<ServerModel<String>> reportAge(@Field("eighteen") String eighteen);

    /**
     * has_country goes as a plain int next to the string fields; the rewarded list takes the same
     * four fields.
     */
    @FormUrlEncoded
    @POST("interstitial/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getInterstitialList(
            @Field("has_country") int hasCountry, @Field("country") String country,
            @Field("device_info") String deviceInfo, @Field("imei") String imei);

    /**
     * Impressions carry the user agent and the campaign's sub task id; is_normal is an int.
     */
    @FormUrlEncoded
    @POST("interstitial/impression")
    Call<ServerModel<String>> reportInterImpression(@Field("country") String country, @Field("ecpm") String ecpm,
                                                    @Field("is_normal") int isNormal,
                                                    @Field("sub_task_id") String subTaskId, @Field("ua") String ua);

    /**
     * All bundle ids go in one field, so several campaigns must be joined into one string by the
     * caller.
     */
    @FormUrlEncoded
    @POST("interstitial/dislike")
    Call<ServerModel<String>> reportInterDislike(@Field("country") String country,
                                                 @Field("bundle_ids") String bundleIds);

    @FormUrlEncoded
    @POST("interstitial/click")
    Call<ServerModel<String>> reportInterClick(@Field("country") String country,
                                               @Field("sub_task_id") String subTaskId);

    /**
     * winner is a string here, while AdReportApi.reportBidding takes a boolean, so the caller
     * converts it.
     */
    @FormUrlEncoded
    @POST("interstitial/bidding")
    Call<ServerModel<String>> reportInterBidding(@Field("ad_id") String adId, @Field("ecpm") String ecpm,
                                                 @Field("bid_ecpm") String bidEcpm, @Field("winner") String winner);

    @FormUrlEncoded
    @POST("rewarded/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getRewardedVideoList(
            @Field("has_country") int hasCountry, @Field("country") String country,
            @Field("device_info") String deviceInfo, @Field("imei") String imei);

    @FormUrlEncoded
    @POST("rewarded/impression")
    Call<ServerModel<String>> reportRewardedImpression(@Field("country") String country, @Field("ecpm") String ecpm,
                                                       @Field("is_normal") int isNormal,
                                                       @Field("sub_task_id") String subTaskId, @Field("ua") String ua);

    @FormUrlEncoded
    @POST("rewarded/dislike")
    Call<ServerModel<String>> reportRewardedDislike(@Field("country") String country,
                                                    @Field("bundle_ids") String bundleIds);

    @FormUrlEncoded
    @POST("rewarded/click")
    Call<ServerModel<String>> reportRewardedClick(@Field("country") String country,
                                                  @Field("sub_task_id") String subTaskId);
}
