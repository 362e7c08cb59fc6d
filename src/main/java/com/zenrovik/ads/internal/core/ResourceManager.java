/*
 * Acts as a process-wide singleton that owns a main-looper Handler, through which download results
 * and the initialization callback are delivered on the main thread. init fetches the advertising
 * id on a background executor when it is empty, sets up the web view cache interceptor and prunes
 * stale cache files. Downloads go to DownloadManager with mHandler as their target, and
 * handleMessage binds finished images to waiting ImageViews or passes Apks to the registered
 * wrapper. Player events are routed by UI type to Interstitial or RewardedVideo, and a close also
 * releases the shared CacheWebView that preload and getCacheWebView reuse.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.ForwardingSdkInitializedListener;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Preconditions;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptor;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.image.Transformation;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.Image;
import com.zenrovik.ads.internal.model.UICampaign;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class ResourceManager implements SdkInitializer, AdEventApi, Handler.Callback {

	private static final String TAG = "ResourceManager";

	/**
	 * Three days in milliseconds: 3*24*60*60 = 259200 seconds, times 1000L gives 259,200,000 as a
	 * long.
	 */
	private static final long SDK_DATA_CACHE_TIME = 3 * 24 * 60 * 60 * 1000L;

	/**
	 * Built with this as its callback on the main looper, so handleMessage and everything it calls
	 * run on the main thread regardless of which thread sent the message.
	 */
	private final Handler mHandler;
	/**
	 * Holds pending image requests; the view is held weakly so a discarded ImageView can be
	 * collected while its download is in flight. Entries leave the map when a download with the
	 * same source succeeds.
	 */
	private final Map<Image, WeakReference<ImageView>> images = new ArrayMap<>();

	private ResourceApiWrapper mResourceApi;
	private CacheWebView mCacheWebView;
	private String country;

	private ResourceManager() {
		mHandler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * The holder class is initialized on first call, and the JVM's class initialization makes
	 * creating the single instance thread-safe.
	 */
	public static ResourceManager getInstance() {
		return Holder.sInstance;
	}

	public void init(Context context, SdkInitializedListener initializedListener) {
		// The background fetch and its callback run only when no tracking id is stored yet.
		if (TextUtils.isEmpty(AdvertisingId.Holder.getAdvertisingTrackingId())) {
			asyncInitAdvertisingId(new ForwardingSdkInitializedListener(initializedListener) {
				@Override
				public void onInitialized() {
					// This runs on the executor thread, so the Message hands the listener from
					// getOriginListener to the main thread for its callback.
					ResourceManager.this.onInitialized();
					mHandler.sendMessage(Message.obtain(mHandler, Messages.WHAT_SDK_INITIALIZED, getOriginListener()));
				}
			});
		}
		// 初始化 cache webview 拦截器.
		WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(context));
		// 清理过期的缓存文件
		dealClearSdkDataTask();
	}

	/**
	 * 进行缓存清理.
	 */
	private void dealClearSdkDataTask() {
		Utils.safeRun(new Runnable() {
			@Override
			public void run() {
				// The scan covers only the wudi_ad folder under the app's cache directory.
				File sdkDataDir = new File(WudiAd.getContext().getCacheDir(), "wudi_ad");
				if (sdkDataDir.exists() && sdkDataDir.isDirectory()) {
					clearDir(sdkDataDir);
				}
			}
		});
	}

	/**
	 * Recurses into subfolders, deleting only files last modified more than SDK_DATA_CACHE_TIME
	 * ago; folders themselves are never deleted, even when emptied. Example: a file touched 4 days
	 * ago has an age of 345,600,000 ms, which exceeds 259,200,000, so it is deleted; one from 2
	 * days ago is kept.
	 */
	private void clearDir(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child != null && child.exists()) {
						// 判断过期
						if (child.isFile()) {
							long lastModified = child.lastModified();
							long nowTime = System.currentTimeMillis();
							if ((nowTime - lastModified) > SDK_DATA_CACHE_TIME) {
								child.delete();
							}
						} else if (child.isDirectory()) {
							clearDir(child);
						}
					}
				}
			}
		}
	}

	private void asyncInitAdvertisingId(final SdkInitializedListener listener) {
		// Runs on DownloadManager's executor, so AdvertisingId.Holder.create and the listener both
		// run off the main thread.
		DownloadManager.executors.submit(new Runnable() {
			@Override
			public void run() {
				AdvertisingId.Holder.create();
				if (listener != null) {
					listener.onInitialized();
				}
			}
		});
	}

	/**
	 * 校验 WudiAds 版本变更
	 */
	private void onCheckVersionChanged() {
		// The returned version is read and discarded.
		WudiPre.getVersion();
	}

	public void setResourceApi(ResourceApiWrapper resourceApi) {
		mResourceApi = resourceApi;
	}
	public ResourceApi getResourceApi() {
		return mResourceApi;
	}

	public void setCountry(String country) {
		if (!TextUtils.equals(country, this.country)) {
			Log.d(TAG, "Country code is " + country);
		}
		this.country = country;
	}

	public String getCountry() {
		// An empty code is normalized to null, so callers only need a null check.
		return TextUtils.isEmpty(country) ? null : country;
	}

	public void onServerTimeFetched(long timeInMills) {
	}

	private void onInitialized() {
		Log.d(TAG, "WudiAds Initialized");
		onCheckVersionChanged();
		// Each completed initialization registers a newly created Reporter.
		new Reporter().register();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Always returns true, so the Handler treats every message as handled, known or not.
		switch (msg.what) {
			case Messages.WHAT_SDK_INITIALIZED:
				if (msg.obj instanceof SdkInitializedListener) {
					((SdkInitializedListener) msg.obj).onInitialized();
				}
				// 不 break，继续执行下一个分支
			case Messages.WHAT_DOWN_SUCCESS:
				// When falling through from WHAT_SDK_INITIALIZED, obj is the listener, so this check
				// fails and nothing more happens.
				if (msg.obj instanceof DownloadItem) {
					dealDownloadSuccess((DownloadItem) msg.obj);
				}
				break;
			case Messages.WHAT_DOWNLOADING_RETRY:
				if (msg.obj instanceof DownloadItem) {
					// A retry message resends the same item through DownloadManager with this
					// handler as the target again.
					download((DownloadItem) msg.obj);
				}
				break;
		}
		return true;
	}

	private void dealDownloadSuccess(DownloadItem downloadItem) {
		// Every entry whose source matches gets the same file, so several views waiting on one URL
		// are all updated; the entry is removed even when its view was already collected. Removal
		// goes through the iterator to avoid concurrent modification during the loop.
		if (downloadItem instanceof Image) {
			String source = ((Image) downloadItem).getSource();
			Iterator<Map.Entry<Image, WeakReference<ImageView>>> iterator = images.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Image, WeakReference<ImageView>> item = iterator.next();
				if (item == null) {
					continue;
				}
				Image image = item.getKey();
				if (image == null) {
					continue;
				}
				if (TextUtils.equals(image.getSource(), source)) {
					WeakReference<ImageView> weakReference = item.getValue();
					if (weakReference != null && weakReference.get() != null) {
						setImageViewSource(weakReference.get(), downloadItem.getStoragePath());
					}
					iterator.remove();
				}
			}
		} else if (downloadItem instanceof Apk) {
			Context context = WudiAd.getContext();
			if (context == null) {
				return;
			}
			// Without a registered wrapper the Apk is dropped; with one, the wrapper calls back
			// into launchAppInstaller below.
			ResourceApi api = getResourceApi();
			if (api == null) {
				return;
			}
			mResourceApi.launchAppInstaller(downloadItem);
		}
	}

	public void download(DownloadItem downloadItem) {
		DownloadManager.download(downloadItem, mHandler);
	}

	public void preloadImage(Campaign campaign) {
		Context context = WudiAd.getContext();
		if (context == null
				|| campaign == null
				|| campaign.getMedia() == null) {
			return;
		}
		// These images are not put in the map, so a finished download only fills views that
		// already asked for the same source.
		DownloadManager.download(new Image(campaign.getMedia().getEnd_card()), mHandler);
		DownloadManager.download(new Image(campaign.getMedia().getIcon()), mHandler);
	}

	public void loadImage(ImageView imageView, String url) {
		Image image = new Image(url);
		// Sources that fail this check are neither registered nor downloaded, so the view is left
		// as it was.
		if (Preconditions.isDownloadServiceSource(image)) {
			images.put(image, new WeakReference<>(imageView));
			DownloadManager.download(image, mHandler);
		}
	}

	public boolean isAgeCollected() {
		return WudiPre.isAgeCollected();
	}

	private static void setImageViewSource(ImageView imageView, String path) {
		if (imageView == null) {
			return;
		}
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A failed decode yields null, which skips both the tag Transformation and
			// setImageBitmap.
			bitmap = BitmapFactory.decodeFile(path, options);
			Object tag = imageView.getTag();
			if (bitmap != null && tag instanceof Transformation) {
				bitmap = ((Transformation) tag).transform(bitmap);
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		} catch (OutOfMemoryError oom) {
			// The bitmap is non-null only if decoding finished before the error, so recycling
			// frees the decoded copy when a transform or set fails.
			Log.printStackTrace(oom);
			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (Throwable throwable) {
			Log.printStackTrace(throwable);
		}
	}

	public void preload(Context context, String url) {
		if (context == null || !URLUtil.isValidUrl(url)) {
			return;
		}
		// Passes the application context because the shared view can outlive any activity; an
		// existing view is reused whichever context created it.
		mCacheWebView = getCacheWebView(context.getApplicationContext());
		if (mCacheWebView != null) {
			mCacheWebView.loadUrl(url);
		}
	}

	public CacheWebView getCacheWebView(Context context) {
		// Created on first request only; the context of later calls is ignored until
		// releaseCacheWebView clears the field.
		if (mCacheWebView == null) {
			mCacheWebView = new CacheWebView(context);
		}
		return mCacheWebView;
	}

	public void releaseCacheWebView() {
		if (mCacheWebView != null) {
			try {
				// Loads a blank page and clears history before detaching and destroying the view.
				mCacheWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				mCacheWebView.clearHistory();
				Views.removeFromParent(mCacheWebView);
				mCacheWebView.destroy();
			} catch (Throwable throwable) {
				Log.printStackTrace(throwable);
			} finally {
				// Runs even if a step above threw, so the next getCacheWebView call always builds
				// a new view.
				mCacheWebView = null;
			}
		}
	}

	public void launchAppInstaller(Object downloadItem) {
		// Accepts Object so the wrapper can pass any item through; anything that is not an Apk is
		// ignored.
		if (downloadItem instanceof Apk) {
			LaunchUtils.launchAppInstaller((Apk) downloadItem);
		}
	}

	public void reportAge(boolean yes) {
		new Reporter().reportAge(yes);
	}

	@Override
	public void dispatchPlayerStarted(Activity activity, UICampaign uiCampaign, String ua) {
		if (uiCampaign != null) {
			// Type 2 goes to Interstitial and every other value to RewardedVideo; the other
			// dispatch methods use the same rule and likewise ignore a null campaign.
			if (uiCampaign.getUIType() == 2) {
				Interstitial.getInstance().dispatchPlayerStarted(activity, uiCampaign, ua);
			} else {
				RewardedVideo.getInstance().dispatchPlayerStarted(activity, uiCampaign, ua);
			}
		}
	}

	@Override
	public void dispatchPlayerCompleted(Activity activity, UICampaign uiCampaign) {
		if (uiCampaign != null) {
			if (uiCampaign.getUIType() == 2) {
				Interstitial.getInstance().dispatchPlayerCompleted(activity, uiCampaign);
			} else {
				RewardedVideo.getInstance().dispatchPlayerCompleted(activity, uiCampaign);
			}
		}
	}

	@Override
	public void dispatchPlayerClicked(Activity activity, UICampaign uiCampaign) {
		if (uiCampaign != null) {
			if (uiCampaign.getUIType() == 2) {
				Interstitial.getInstance().dispatchPlayerClicked(activity, uiCampaign);
			} else {
				RewardedVideo.getInstance().dispatchPlayerClicked(activity, uiCampaign);
			}
		}
	}

	@Override
	public void dispatchPlayerClosed(UICampaign uiCampaign) {
		if (uiCampaign != null) {
			if (uiCampaign.getUIType() == 2) {
				Interstitial.getInstance().dispatchPlayerClosed(uiCampaign);
			} else {
				RewardedVideo.getInstance().dispatchPlayerClosed(uiCampaign);
			}
			// Runs after either handler has been told of the close, so the shared web view is
			// freed for both ad types.
			releaseCacheWebView();
		}
	}

	@Override
	public void dispatchPlayerError(Activity activity, UICampaign uiCampaign, String reason, boolean completed) {
		if (uiCampaign != null) {
			if (uiCampaign.getUIType() == 2) {
				Interstitial.getInstance().dispatchPlayerError(activity, uiCampaign, reason, completed);
			} else {
				RewardedVideo.getInstance().dispatchPlayerError(activity, uiCampaign, reason, completed);
			}
		}
	}

	private static final class Holder {
		private static final ResourceManager sInstance = new ResourceManager();
	}
}
