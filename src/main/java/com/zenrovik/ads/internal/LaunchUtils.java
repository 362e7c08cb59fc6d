/*
 * Starts other apps for a clicked ad, either the system installer on a downloaded APK or the store
 * page, and checks whether a package is installed. All of these go through the application context
 * from WudiAd, except launchStore, which takes the caller's context.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Apk;

public class LaunchUtils {

    private LaunchUtils() {
    }

    public static boolean isInstall(String bundleId) {
        // A null or empty id never counts as installed.
        if (TextUtils.isEmpty(bundleId)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when no such package is present, which
            // maps to false.
            WudiAd.getContext().getPackageManager().getPackageInfo(bundleId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system installer on the downloaded file, as a package archive.
     */
    public static void launchAppInstaller(Apk apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk.getStorageFile()), "application/vnd.android.package-archive");
        start(WudiAd.getContext(), intent);
    }

    /**
     * Opens the app's page in the store.
     */
    public static void launchStore(Context context, String bundleId) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId)));
    }

    private static void start(Context context, Intent intent) {
        // Needed when the context is not an activity, as with the application context used by
        // launchAppInstaller; without it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Failures such as no app handling the intent are logged, not thrown, so the caller
            // cannot tell that the launch failed.
            context.startActivity(intent);
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        }
    }
}
