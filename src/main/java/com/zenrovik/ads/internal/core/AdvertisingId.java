/*
 * Gives the device's advertising tracking id and limit-tracking flag. Holder keeps one
 * process-wide instance, which create() builds from WudiAd's context, and also reads the phone's
 * device id.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Log;

interface AdvertisingId {

    String getAdvertisingTrackingId();

    boolean isLimitedAdTracking();

    /**
     * The process's advertising id, made once by create().
     */
    final class Holder {
        /**
         * volatile so the id made by create() on one thread is seen by readers on other threads.
         */
        private static volatile AdvertisingId sAdvertisingId;

        private Holder() {
        }

        static void create() {
            // Does nothing once an id exists, so repeated calls keep the first one.
            if (sAdvertisingId == null) {
                sAdvertisingId = new MacAdvertisingId(WudiAd.getContext());
            }
        }

        /**
         * Empty until create() has run.
         */
        static String getAdvertisingTrackingId() {
            AdvertisingId id = sAdvertisingId;
            return id != null ? id.getAdvertisingTrackingId() : "";
        }

        /**
         * The phone's device id where the platform allows it, else "".
         */
        @SuppressWarnings("deprecation")
        static String getIMEI() {
            try {
                // Without phone-state permission, or where the platform forbids it, getDeviceId
                // throws SecurityException, which ends in the empty-string answer.
                TelephonyManager manager =
                        (TelephonyManager) WudiAd.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String imei = manager != null ? manager.getDeviceId() : null;
                return imei != null ? imei : "";
            } catch (Throwable throwable) {
                Log.printStackTrace(throwable);
                return "";
            }
        }
    }
}
