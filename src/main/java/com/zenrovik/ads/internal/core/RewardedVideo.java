package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.ServerModel;
import com.zenrovik.ads.internal.model.UICampaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import retrofit2.Call;

/**
 * Singleton rewarded-video source, the interstitial's mirror without the bid: it caches campaigns
 * from its own list, picks one at random to show, and forwards player events to listeners and its
 * reporter.
 */
public class RewardedVideo extends BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>> implements WudiRewardedVideo, AdEventApi {

   private static final String TAG = "RewardedVideo";
   private static volatile RewardedVideo sInstance;

   public static RewardedVideo getInstance() {
      if (sInstance == null) {
         synchronized (RewardedVideo.class) {
            if (sInstance == null) {
               sInstance = new RewardedVideo(new RewardedVideoReporter());
            }
         }
      }
      return sInstance;
   }

   private int group;
   private final List<Campaign> mCachingCampaign = Collections.synchronizedList(new ArrayList<Campaign>());
   private final List<WudiRewardedVideoListener> mListener = Collections.synchronizedList(new ArrayList<WudiRewardedVideoListener>());
   private Campaign mCampaign;

   public RewardedVideo(AdReportApi adReportApi) {
      super(adReportApi);
   }

   @Override
   public boolean hasRewardedVideo() {
      if (mCampaign == null) {
         List<Campaign> candidates = new ArrayList<>();
         synchronized (mCachingCampaign) {
            for (Campaign c : mCachingCampaign) {
               if (c != null && c.isPlayable()) {
                  candidates.add(c);
               }
            }
         }
         mCampaign = candidates.isEmpty() ? null : candidates.get(new Random().nextInt(candidates.size()));
      }
      if (mCampaign != null && !mCampaign.isValid()) {
         loadInternal();
         return false;
      }
      return mCampaign != null;
   }

   @Override
   public void showRewardedVideo() {
      synchronized (RewardedVideo.class) {
         if (hasRewardedVideo()) {
            mHandler.post(new PlayRun(mCampaign, group));
            mCachingCampaign.remove(mCampaign);
            mCampaign = null;
         }
      }
   }

   @Override
   public void addRewardedVideoListener(WudiRewardedVideoListener listener) {
      if (!mListener.contains(listener)) {
         mListener.add(listener);
      }
   }

   @Override
   public void removeRewardedVideoListener(WudiRewardedVideoListener listener) {
      mListener.remove(listener);
   }

   @Override
   public void load() {
      if (!WudiAd.isSdkInitialized()) {
         Log.e(TAG, "Sdk not Initialized, Can not loadRewardedVideo!");
      } else if (isLoading()) {
         Log.e(TAG, "[WudiRewardedVideo.load()] can only be called once.");
      } else {
         mCampaign = null;
         mHandler.removeMessages(Messages.WHAT_RETRY);
         mCachingCampaign.clear();
         super.load();
      }
   }

   @Override
   protected Call<ServerModel<ServerModel.Data<List<Campaign>>>> newCall() {
      String country = ResourceManager.getInstance().getCountry();
      return ApiManager.getInstance().getService().getRewardedVideoList(country == null ? 0 : 1, country, country == null ? Utils.getDeviceInfo() : null, AdvertisingId.Holder.getIMEI());
   }

   /**
    * The same delays as the interstitial's: 1 minute when nothing could be cached or on an error
    * code up to 10000, 2 minutes on an empty list, none above 10000.
    */
   @Override
   protected long onResponse(ServerModel<ServerModel.Data<List<Campaign>>> response) {
      if (response.getCode() != ServerModel.CODE_SUCCESS) {
         return response.getCode() <= 10000L ? 60 * 1000 : 0;
      }
      ResourceManager rm = ResourceManager.getInstance();
      rm.onServerTimeFetched(response.getTime());
      rm.setCountry(response.getCountry());
      ServerModel.Data<List<Campaign>> data = response.getData();
      List<Campaign> list = data != null ? data.getVideos() : null;
      if (list == null || list.isEmpty()) {
         Log.d(TAG, "RewardedVideo not fill.");
         return 2 * 60 * 1000;
      }
      group = data.getGroup();
      List<Campaign> invalidCampaigns = new ArrayList<>();
      for (Campaign campaign : list) {
         if (campaign.getMedia() == null) {
            continue;
         }
         if (LaunchUtils.isInstall(campaign.getBundle_id())) {
            invalidCampaigns.add(campaign);
         } else {
            mCachingCampaign.add(campaign);
            download(campaign.getMedia());
         }
      }
      if (!invalidCampaigns.isEmpty()) {
         mAdReportApi.reportDislike(invalidCampaigns);
      }
      return mCachingCampaign.isEmpty() ? 60 * 1000 : 0;
   }

   @Override
   protected void onDownloadSuccess(DownloadItem item) {
      Log.d(TAG, "RewardedVideo fetch success.");
      for (int i = mListener.size() - 1; i >= 0; i--) {
         mListener.get(i).onRewardedVideoLoadSuccess();
      }
   }

   @Override
   public void dispatchPlayerStarted(Activity activity, UICampaign campaign, String ua) {
      if (campaign instanceof Campaign) {
         mAdReportApi.reportImpression((Campaign) campaign, ua);
      }
      for (int i = mListener.size() - 1; i >= 0; i--) {
         mListener.get(i).onRewardedVideoStarted();
      }
   }

   @Override
   public void dispatchPlayerCompleted(Activity activity, UICampaign campaign) {
      loadInternal();
      for (int i = mListener.size() - 1; i >= 0; i--) {
         mListener.get(i).onRewardedVideoCompleted();
      }
   }

   @Override
   public void dispatchPlayerClicked(Activity activity, UICampaign campaign) {
      if (campaign instanceof Campaign) {
         onClickMedia((Campaign) campaign, activity);
      }
      for (int i = mListener.size() - 1; i >= 0; i--) {
         mListener.get(i).onRewardedVideoClicked();
      }
   }

   @Override
   public void dispatchPlayerClosed(UICampaign campaign) {
      for (int i = mListener.size() - 1; i >= 0; i--) {
         mListener.get(i).onRewardedVideoClosed();
      }
   }

   @Override
   public void dispatchPlayerError(Activity activity, UICampaign campaign, String reason, boolean deleteFile) {
      mAdReportApi.log("PlayerError", reason);
      if (deleteFile && campaign instanceof Campaign) {
         DownloadManager.clear(((Campaign) campaign).getMedia());
      }
   }
}
