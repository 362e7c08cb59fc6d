/*
 * Stores the SDK's small values in a private SharedPreferences file named wudi_ad_pre. The file is
 * reached through WudiAd's context, so nothing here works before WudiAd.init.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiAdConfigs;

import java.util.UUID;

/**
 * The SDK's stored values, in the app's SharedPreferences.
 */
public class WudiPre {

    private static final String NAME = "wudi_ad_pre";
    private static final String KEY_RANDOM_UUID = "random_uuid";
    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_AGE_COLLECTED = "age_collected";
    private static final String KEY_VERSION = "version";

    private WudiPre() {
    }

    private static SharedPreferences pre() {
        return WudiAd.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Made on the first call and kept from then on.
     */
    public static synchronized String getRandom_uuid() {
        // synchronized so two first calls cannot each make and store a different UUID; apply
        // updates the in-memory value at once, so a later call reads it back.
        String uuid = pre().getString(KEY_RANDOM_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pre().edit().putString(KEY_RANDOM_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * Empty until setAdvertisingId stores a value.
     */
    public static String getAdvertisingId() {
        return pre().getString(KEY_ADVERTISING_ID, "");
    }

    public static void setAdvertisingId(String advertisingId) {
        pre().edit().putString(KEY_ADVERTISING_ID, advertisingId).apply();
    }

    /**
     * False until setAgeCollected runs; no call here sets it back.
     */
    public static boolean isAgeCollected() {
        return pre().getBoolean(KEY_AGE_COLLECTED, false);
    }

    public static void setAgeCollected() {
        pre().edit().putBoolean(KEY_AGE_COLLECTED, true).apply();
    }

    /**
     * Nothing in this class writes the version key, so this returns SDK_VERSION_CODE unless
     * another writer stored a value.
     */
    public static int getVersion() {
        return pre().getInt(KEY_VERSION, WudiAdConfigs.SDK_VERSION_CODE);
    }
}
