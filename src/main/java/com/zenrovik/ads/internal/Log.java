/*
 * Thin static wrappers over android.util.Log that keep the SDK's logging in one place; stack
 * traces go out at warning level under the tag WudiAds.
 */
package com.zenrovik.ads.internal;

/**
 * The SDK's log, over android.util.Log.
 */
public class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void printStackTrace(Throwable throwable) {
        android.util.Log.w("WudiAds", throwable);
    }
}
