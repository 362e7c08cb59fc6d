/*
 * Callback a host app passes to WudiAd.init to learn when setup is done.
 */
package com.zenrovik.ads;

/**
 * Told on the main thread once WudiAd.init has made the advertising id and registered the device.
 */
public interface SdkInitializedListener {
    void onInitialized();
}
