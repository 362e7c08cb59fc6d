/*
 * Uses the Wi-Fi MAC address as the advertising ID, read once at construction by a method chosen
 * by API level. If no MAC can be read, it reuses the ID stored in WudiPre, or creates a random
 * UUID with a "wudi_" prefix and stores it, so the value stays the same across launches. Limited
 * ad tracking is always reported as false.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.cache.WudiPre;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class MacAdvertisingId implements AdvertisingId {

    private static final String TAG = "MacAdvertisingId";
    /**
     * Computed once, so getAdvertisingTrackingId returns the same string for the life of the
     * instance.
     */
    private final String mac;

    MacAdvertisingId(Context context) {
        this.mac = getMac(context);
    }

    @Override
    public String getAdvertisingTrackingId() {
        return mac;
    }

    @Override
    public boolean isLimitedAdTracking() {
        return false;
    }

    private String getMac(Context context) {
        String mac;
        // Below 23 the address comes from WifiInfo, at 23 from reading the wlan0 sysfs file
        // through a shell, and from 24 on from the network interface list.
        if (Build.VERSION.SDK_INT < 23) {
            mac = getMacDefault(context);
        } else if (Build.VERSION.SDK_INT < 24) {
            mac = getMacAddress();
        } else {
            mac = getMacFromHardware();
        }

        Log.d(TAG, "device mac address = " + mac);
        // A null or empty MAC falls back to the stored or generated ID; a readable MAC replaces
        // the stored value each time an instance is built.
        if (TextUtils.isEmpty(mac)) {
            String id = WudiPre.getAdvertisingId();
            if (!TextUtils.isEmpty(id)) {
                mac = id;
            } else {
                mac = "wudi_" + UUID.randomUUID().toString();
                WudiPre.setAdvertisingId(mac);
            }
        } else {
            WudiPre.setAdvertisingId(mac);
        }
        return mac;
    }

    /**
     * Android  6.0 之前（不包括6.0）
     * 必须的权限 <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"/>
     */
    private static String getMacDefault(Context context) {
        String mac = "";
        if (context == null) {
            return mac;
        }
        // Uses the application context; an exception from getConnectionInfo is logged and an empty
        // string is returned.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Throwable ex) {
            Log.printStackTrace(ex);
        }
        if (info == null) {
            return mac;
        }
        // Upper-cased with Locale.ENGLISH so the result does not depend on the device locale.
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }

    /**
     * Android 6.0（包括） - Android 7.0（不包括）
     */
    private static String getMacAddress() {
        String macSerial = "";
        String line = "";
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            LineNumberReader input = new LineNumberReader(new InputStreamReader(process.getInputStream()));

            // Only the first line of output is used, with spaces trimmed; no output or an
            // exception leaves "".
            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();// 去空格
                    break;
                }
            }
        } catch (Throwable ex) {
            Log.printStackTrace(ex);
        }
        return macSerial;
    }

    private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is read; if there is none
                // the method returns "".
                if ("wlan0".equalsIgnoreCase(nif.getName())) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x0A
                        // and 0xFF give "0A:FF:", and the trailing colon is then removed.
                        macBuilder.append(String.format("%02X:", b));
                    }

                    // An empty address array leaves the builder empty, so "" is returned.
                    if (!TextUtils.isEmpty(macBuilder)) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    return macBuilder.toString();
                }
            }
        } catch (Throwable ex) {
            Log.printStackTrace(ex);
        }
        return "";
    }
}
