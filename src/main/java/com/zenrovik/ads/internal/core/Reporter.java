/*
 * Reporting shared by the ad types: registration with device info, event logs tagged with the
 * stored country, and the age answer, each sent through ApiManager's service with a
 * SimpleCallback.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.cache.WudiPre;

/**
 * @hide
 */
public class Reporter implements ReportApi {
    private static final String TAG = "BaseReporter";

    public void register() {
        ApiManager.getInstance().getService().register(Utils.getDeviceInfo()).enqueue(
                new SimpleCallback<>());
    }

    @Override
    public void log(String event, String message) {
        ApiManager.getInstance().getService().log(ResourceManager.getInstance().getCountry(), event, message, "").enqueue(
                new SimpleCallback<>());
    }

    @Override
    public void reportAge(boolean adult) {
        Log.d(TAG, String.format("%s report age eighteen is %s", TAG, adult));
        // The age is marked as collected locally before the request is sent, whatever the
        // request's outcome.
        WudiPre.setAgeCollected();
        ApiManager.getInstance().getService().reportAge(adult ? "1" : "0").enqueue(new SimpleCallback<>());
    }
}
