/*
 * Collects device, locale, app-version and time values for the SDK. Its context-based methods
 * dereference the Context from WudiAd.getContext(), so that Context must be non-null.
 * getDeviceInfo combines build fields, time zone and language from getTimeZone and getLanguage,
 * Wi-Fi state, screen size and the stored random UUID from WudiPre into one JSON string. The other
 * helpers provide timestamps, null defaults, Runnable execution with exceptions caught, and
 * lenient double parsing.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.cache.WudiPre;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Utils {

    private Utils() {
    }

    public static String getDeviceInfo() {
        Context context = WudiAd.getContext();
        JSONObject result = new JSONObject();
        // If any step below throws, the method returns this empty string rather than partial JSON.
        String info = "";
        try {
            result.put("release", Build.VERSION.RELEASE);
            result.put("sdk_int", Build.VERSION.SDK_INT);
            result.put("brand", Build.BRAND);
            result.put("model", Build.MODEL);
            result.put("id", Build.ID);
            result.put("product", Build.PRODUCT);
            result.put("timezone", Utils.getTimeZone());
            result.put("language", Utils.getLanguage());
            // SUPPORTED_ABIS exists from API 21, and older devices fall back to the single CPU_ABI
            // field. ABIs are joined with commas, e.g. arm64-v8a,armeabi-v7a.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder stringBuilder = new StringBuilder();
                if (Build.SUPPORTED_ABIS != null) {
                    int length = Build.SUPPORTED_ABIS.length;
                    for (int i = 0; i < length; i++) {
                        stringBuilder.append(Build.SUPPORTED_ABIS[i]);
                        if (i < length - 1) {
                            stringBuilder.append(",");
                        }
                    }
                }
                result.put("cpu_abi", stringBuilder.toString());
            } else {
                result.put("cpu_abi", Build.CPU_ABI);
            }
            result.put("board", Build.BOARD);

            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi keys are added only when the service and the connection info are present;
            // otherwise they are absent from the JSON.
            if (wifiManager != null) {
                result.put("wifiEnable", wifiManager.isWifiEnabled());
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    result.put("bssid", wifiInfo.getBSSID());
                    result.put("ssid", wifiInfo.getSSID());
                }
            }

            // widthPixels and heightPixels follow the current orientation of the display metrics.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            result.put("screen_width", screenWidth);
            result.put("screen_height", screenHeight);

            result.put("random_uuid", WudiPre.getRandom_uuid());

            // Every & in the serialized JSON becomes %26, so an ampersand inside a value does not
            // split a query or form parameter when the string is placed in one. Other reserved
            // characters are left as they are.
            info = result.toString().replaceAll("&", "%26");
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        }
        return info;
    }

    public static String getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    public static String getLanguage() {
        Context context = WudiAd.getContext();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the first entry of the locale list is used, and earlier versions read
            // the single locale field. The result looks like en-US, or en- when the country is
            // empty.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static long getAppVersionCode() {
        Context context = WudiAd.getContext();
        long versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Reads the int versionCode field and widens it to long; 0 remains if the package
            // lookup fails.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.printStackTrace(e);
        }
        return versionCode;
    }

    public static String getAppVersionName() {
        Context context = WudiAd.getContext();
        // 1.0.1 is only the fallback when the lookup fails; a package without a versionName yields
        // null.
        String versionName = "1.0.1";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.printStackTrace(e);
        }
        return versionName;
    }

    public static long getTodayZeroTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Fields are cleared in the default time zone, giving today's local midnight in epoch
        // milliseconds, e.g. 14:30 local becomes 00:00:00.000 on the same day.
        calendar.setTime(new Date());
        // 设置时间为0时
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // 设置分钟
        calendar.set(Calendar.MINUTE, 0);
        // 设置秒数为0
        calendar.set(Calendar.SECOND, 0);
        // 设置毫秒
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当前时间戳 毫秒
     *
     * @return 时间戳
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static <D> D replaceNotNull(D newValue, D defaultValue) {
        // Only null selects the default; zero or empty values pass through unchanged.
        return newValue == null ? defaultValue : newValue;
    }

    public static void safeRun(Runnable runnable) {
        try {
            // Any Throwable, including Errors, is logged and swallowed, so the caller goes on as
            // if run had finished.
            runnable.run();
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        }
    }

    public static double toSafeDouble(String value, double defaultValue) {
        double out = defaultValue;
        try {
            // Null, blank or malformed input such as "1,5" logs the exception and returns
            // defaultValue; parseDouble also accepts forms such as "NaN" or "1e3".
            out = Double.parseDouble(value);
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        }
        return out;
    }

}
