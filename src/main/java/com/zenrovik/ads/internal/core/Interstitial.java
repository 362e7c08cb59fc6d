/*
 * Runs the interstitial ad type as a singleton. load() requests a campaign list from the server;
 * onResponse caches the campaigns whose app is not installed, starts downloading their media, and
 * reports the installed ones as disliked. hasInterstitial picks a random playable cached campaign
 * into mCampaign, and the bidding variant only considers campaigns that beat the bid.
 * showInterstitial reports a won bid, posts a PlayRun to start the player and drops that campaign
 * from the cache. Player events come back through the dispatch methods, which report to the
 * AdReportApi and notify listeners.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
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

public class Interstitial extends BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>> implements WudiInterstitial, AdEventApi {

   private static final String TAG = "Interstitial";
   /**
    * volatile, so the instance built under double-checked locking in getInstance is seen fully
    * built by other threads.
    */
   private static volatile Interstitial sInstance;

   public static Interstitial getInstance() {
      if (sInstance == null) {
         synchronized (Interstitial.class) {
            if (sInstance == null) {
               // The singleton is always built with a new InterstitialReporter, which becomes
               // mAdReportApi.
               sInstance = new Interstitial(new InterstitialReporter());
            }
         }
      }
      return sInstance;
   }


   /**
    * 来源
    *
    * @hide
    */
   private int group;
   /**
    * Filled by onResponse and read by both hasInterstitial variants. It is emptied by load, and
    * showInterstitial removes the campaign it shows.
    */
   private final List<Campaign> mCachingCampaign = Collections.synchronizedList(new ArrayList<Campaign>());
   /**
    * Created on the first add and null until then, which is why every dispatcher checks it for
    * null.
    */
   private List<WudiInterstitialListener> mListener;
   /**
    * The bid that picked mCampaign; it is reported as a win and reset to 0 when that campaign is
    * shown.
    */
   private double biddingEcpm;
   /**
    * The campaign chosen for the next show; load and a successful show clear it.
    */
   private Campaign mCampaign;

   public Interstitial(AdReportApi adReportApi) {
      super(adReportApi);
   }

   @Override
   public boolean hasInterstitial() {
      // An already chosen campaign is reused while valid; an invalid one starts loadInternal and
      // returns false but stays in mCampaign.
      boolean has = false;
      if (mCampaign != null) {
         if (mCampaign.isValid()) {
            has = true;
         } else {
            loadInternal();
         }
      } else {
         try {
            List<Campaign> candidates = new ArrayList<>();
            for (Campaign c : mCachingCampaign) {
               if (c != null && c.isPlayable()) {
                  candidates.add(c);
               }
            }
            has = candidates.size() > 0;
            // The pick is uniform over the playable campaigns, e.g. three candidates use
            // nextInt(3); none leaves mCampaign null.
            mCampaign = has ? candidates.get(new Random().nextInt(candidates.size())) : null;
            // A campaign that is playable but not valid stays selected, yet the method returns
            // false and a reload starts.
            if (mCampaign != null && !mCampaign.isValid()) {
               has = false;
               loadInternal();
            }
         } catch (Throwable ex) {
            Log.printStackTrace(ex);
         }
      }
      return has;
   }

   @Override
   public boolean hasInterstitial(double bidding) {
      Log.d(TAG, "WudiAds Interstitial bidding: " + bidding);
      // A bid of 0 or below never matches and leaves mCampaign unchanged.
      if (bidding <= 0) {
         return false;
      }
      boolean has = false;
      try {
         List<Campaign> candidates = new ArrayList<>();
         Campaign maxCampaign = null;
         for (Campaign c : mCachingCampaign) {
            if (c != null && c.isPlayable()) {
               // Candidates are those that beat the given bid. maxCampaign is replaced whenever
               // c.bidding(maxCampaign) is true, and it is only used to report a lost bid.
               if (c.bidding(bidding)) {
                  candidates.add(c);
               }

               if (c.bidding(maxCampaign)) {
                  maxCampaign = c;
               }
            }
         }
         has = candidates.size() > 0;
         mCampaign = has ? candidates.get(new Random().nextInt(candidates.size())) : null;
         if (mCampaign != null && !mCampaign.isValid()) {
            has = false;
            loadInternal();
         } else if (mCampaign == null) {
            if (maxCampaign != null) {
               mAdReportApi.reportBidding(maxCampaign, String.valueOf(bidding), false);
            }
         } else {
            // A winning bid is only stored here; showInterstitial reports the win.
            this.biddingEcpm = bidding;
         }
      } catch (Throwable ex) {
         Log.printStackTrace(ex);
      }
      return has;
   }

   public void showInterstitial() {
      // Locks on the class monitor, the same one getInstance uses.
      synchronized (Interstitial.class) {
         // With no prior check, the plain hasInterstitial picks a campaign, so showing without
         // calling hasInterstitial first still works.
         if (mCampaign == null) {
            hasInterstitial();
         }
         if (mCampaign != null) {
            if (mCampaign.isValid()) {
               // The win is reported once and then cleared, so a later show with no bid reports
               // nothing.
               if (biddingEcpm > 0) {
                  mAdReportApi.reportBidding(mCampaign, String.valueOf(biddingEcpm), true);
                  biddingEcpm = 0;
               }
               // The player starts on mHandler's thread. The campaign is then removed from the
               // cache so it is not picked again.
               mHandler.post(new PlayRun(mCampaign, group));
               mCachingCampaign.remove(mCampaign);
               mCampaign = null;
            } else {
               loadInternal();
            }
         }
      }
   }

   @Override
   public void addInterstitialListener(WudiInterstitialListener listener) {
      if (mListener == null) {
         mListener = Collections.synchronizedList(new ArrayList<WudiInterstitialListener>());
      }

      // A listener that is already registered is not added a second time.
      if (!mListener.contains(listener)) {
         mListener.add(listener);
      }
   }

   @Override
   public void removeInterstitialListener(WudiInterstitialListener listener) {
      if (mListener != null) {
         mListener.remove(listener);
      }
   }

   @Override
   public void load() {
      if (WudiAd.isSdkInitialized()) {
         // A second load while one is running is only logged.
         if (!isLoading()) {
            // Drops the selection, any pending WHAT_RETRY message and the cache before fetching a
            // fresh list.
            mCampaign = null;
            mHandler.removeMessages(Messages.WHAT_RETRY);
            mCachingCampaign.clear();
            super.load();
         } else {
            Log.e(TAG, "[WudiInterstitial.load()] can only be called once.");
         }
      } else {
         Log.e(TAG, "Sdk not Initialized, Can not loadInterstitial!");
      }
   }

   @Override
   protected Call<ServerModel<ServerModel.Data<List<Campaign>>>> newCall() {
      String country = ResourceManager.getInstance().getCountry();
      // With a stored country the request sends flag 1 and that country and no device info;
      // without one it sends flag 0 and the device info.
      return ApiManager.getInstance().getService().getInterstitialList(country == null ? 0 : 1, country, country == null ? Utils.getDeviceInfo() : null, AdvertisingId.Holder.getIMEI());
   }

   @Override
   protected long onResponse(ServerModel<ServerModel.Data<List<Campaign>>> response) {
      long retry = 0;
      // Every successful response updates the stored server time and country.
      if (response.getCode() == ServerModel.CODE_SUCCESS) {
         ResourceManager rm = ResourceManager.getInstance();
         rm.onServerTimeFetched(response.getTime());
         rm.setCountry(response.getCountry());
         ServerModel.Data<List<Campaign>> data = response.getData();
         List<Campaign> list = data != null ? data.getVideos() : null;
         if (list != null && list.size() > 0) {
            group = data.getGroup();
            List<Campaign> invalidCampaigns = new ArrayList<>();
            for (Campaign campaign : list) {
               // Campaigns without media are neither cached nor reported.
               if (campaign.getMedia() != null) {
                  // A campaign whose app is already installed goes to the dislike report instead
                  // of the cache.
                  if (LaunchUtils.isInstall(campaign.getBundle_id())) {
                     invalidCampaigns.add(campaign);
                  } else {
                     mCachingCampaign.add(campaign);
                     this.download(campaign.getMedia());
                  }
               }
            }
            if (invalidCampaigns.size() > 0) {
               mAdReportApi.reportDislike(invalidCampaigns);
            }
            // Nothing ended up cached, for example because every app was installed, so this
            // returns a 60000 ms delay.
            if (mCachingCampaign.size() == 0) {
               Log.d(TAG, "Interstitial not fill.");
               //1分钟后重新加载
               retry = 60 * 1000;
            }
         } else {
            Log.d(TAG, "Interstitial not fill.");
            //2分钟后重新加载
            retry = 2 * 60 * 1000;
         }
      } else if (response.getCode() <= 10000L) {
         //1分钟后重新加载
         retry = 60 * 1000;
      }
      Log.d(TAG, "Interstitial load completed. code is " + response.getCode());
      return retry;
   }

   @Override
   protected void onDownloadSuccess(DownloadItem item) {
      // Each call notifies every listener, so each downloaded media item produces one success
      // callback.
      Log.d(TAG, "Interstitial fetch success.");
      if (mListener != null) {
         // Walks from the last index down, so a listener that removes itself during its callback
         // does not make the loop skip another listener.
         for (int i = mListener.size() - 1; i >= 0; i--) {
            mListener.get(i).onInterstitialLoadSuccess();
         }
      }
   }

   @Override
   public void dispatchPlayerStarted(Activity activity, UICampaign campaign, String ua) {
      if (campaign instanceof Campaign) {
         // An impression is reported only when the campaign is a Campaign; listeners are notified
         // either way.
         mAdReportApi.reportImpression((Campaign) campaign, ua);
      }
      Log.d(TAG, "Interstitial started.");
      if (mListener != null) {
         for (int i = mListener.size() - 1; i >= 0; i--) {
            mListener.get(i).onInterstitialStarted();
         }
      }
   }

   @Override
   public void dispatchPlayerCompleted(Activity activity, UICampaign campaign) {
      // A reload starts before the listeners hear about completion.
      loadInternal();
      Log.d(TAG, "Interstitial completed.");
      if (mListener != null) {
         for (int i = mListener.size() - 1; i >= 0; i--) {
            mListener.get(i).onInterstitialCompleted();
         }
      }
   }

   @Override
   public void dispatchPlayerClicked(Activity activity, UICampaign campaign) {
      if (campaign instanceof Campaign) {
         onClickMedia((Campaign) campaign, activity);
      }
      Log.d(TAG, "Interstitial clicked.");
      if (mListener != null) {
         for (int i = mListener.size() - 1; i >= 0; i--) {
            mListener.get(i).onInterstitialClicked();
         }
      }
   }

   @Override
   public void dispatchPlayerClosed(UICampaign campaign) {
      Log.d(TAG, "Interstitial closed.");
      if (mListener != null) {
         for (int i = mListener.size() - 1; i >= 0; i--) {
            mListener.get(i).onInterstitialClosed();
         }
      }
   }

   @Override
   public void dispatchPlayerError(Activity activity, UICampaign campaign, String reason, boolean deleteFile) {
      mAdReportApi.log("PlayerError", reason);
      // The cached media file is deleted only when asked and the campaign is a Campaign, so a
      // later load has to download it again.
      if (deleteFile && campaign instanceof Campaign) {
         DownloadManager.clear(((Campaign) campaign).getMedia());
      }
   }
}
