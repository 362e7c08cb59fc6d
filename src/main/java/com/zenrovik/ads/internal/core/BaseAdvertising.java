/*
 * Base for one ad type's loader: load sends the server call from newCall, hands a non-null body to
 * the subclass's onResponse, and schedules a retry after the delay it returns. Download results
 * and retries come back as messages on a main-looper Handler whose callback is this class, so
 * onDownloadSuccess and scheduled loads run on the main thread. A click goes through onClickMedia,
 * which reports it and then fetches the APK or opens the store.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads one ad type's list from the server, downloads its files and schedules the next load.
 *
 * @param <T> the server's answer
 */
public abstract class BaseAdvertising<T> implements Handler.Callback {

    private static final String TAG = "BaseAdvertising";

    protected final AdReportApi mAdReportApi;
    /**
     * On the main looper: download results and scheduled loads arrive here.
     */
    protected final Handler mHandler;
    /**
     * Guards against overlapping loads; it is cleared on every response and failure path so the
     * next load can start.
     */
    private volatile boolean mLoading;

    public BaseAdvertising(AdReportApi adReportApi) {
        mAdReportApi = adReportApi;
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public void load() {
        loadInternal();
    }

    protected boolean isLoading() {
        return mLoading;
    }

    /**
     * Asks the server unless a load runs; the delay onResponse returns schedules the next load.
     */
    protected void loadInternal() {
        // A load asked for while one is in flight is dropped, not queued.
        if (mLoading) {
            return;
        }
        mLoading = true;
        newCall().enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Stays 0 on a null body or an exception, so neither case schedules a retry.
                long retry = 0;
                try {
                    T body = response.body();
                    if (body != null) {
                        retry = BaseAdvertising.this.onResponse(body);
                    } else {
                        Log.e(TAG, "Load failed, http code is " + response.code());
                    }
                } catch (Throwable throwable) {
                    Log.printStackTrace(throwable);
                } finally {
                    // Cleared before the retry is posted, so the retried loadInternal is not
                    // turned away as a duplicate.
                    mLoading = false;
                }
                if (retry > 0) {
                    // E.g. if onResponse returns 30000, WHAT_RETRY arrives 30 s later and
                    // handleMessage calls loadInternal again.
                    mHandler.sendEmptyMessageDelayed(Messages.WHAT_RETRY, retry);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A network failure schedules nothing; only a later load() starts loading again.
                Log.printStackTrace(t);
                mLoading = false;
            }
        });
    }

    protected abstract Call<T> newCall();

    /**
     * @return the delay in ms before the next load, 0 for none
     */
    protected abstract long onResponse(T response);

    /**
     * Empty by default; subclasses override it to use a finished file.
     */
    protected void onDownloadSuccess(DownloadItem item) {
    }

    protected void download(DownloadItem item) {
        // mHandler is passed so the download's results can come back through handleMessage.
        DownloadManager.download(item, mHandler);
    }

    /**
     * Reports the click, then takes the user to the app: its APK where the campaign gives one,
     * else its store page.
     */
    protected void onClickMedia(Campaign campaign, Activity activity) {
        mAdReportApi.reportClick(campaign);
        // Any non-empty APK link takes the download path, even if the app is already installed;
        // only an empty one opens the store.
        if (!TextUtils.isEmpty(campaign.getApk())) {
            ResourceManager.getInstance().download(new Apk(campaign.getApk()));
        } else {
            LaunchUtils.launchStore(activity, campaign.getBundle_id());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.WHAT_RETRY:
                loadInternal();
                break;
            case Messages.WHAT_DOWN_SUCCESS:
                onDownloadSuccess((DownloadItem) msg.obj);
                break;
            case Messages.WHAT_DOWNLOADING_RETRY:
                // Starts the same item's download again.
                download((DownloadItem) msg.obj);
                break;
            default:
                // Unknown codes return false so the Handler falls back to its own handleMessage.
                return false;
        }
        return true;
    }
}
