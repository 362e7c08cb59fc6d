/*
 * Shared Handler message codes; each what value tags a message such as download success, download
 * retry or reload.
 */
package com.zenrovik.ads.internal.core;

/**
 * @hide
 */
public interface Messages {
    int WHAT_SDK_INITIALIZED    = 594176;
    int WHAT_DOWN_SUCCESS       = 594177;
    int WHAT_DOWNLOADING_RETRY  = 594180;
    int WHAT_OBTAIN_REWARDED_VIDEO    = 594181;
    int WHAT_OBTAIN_ECPM_LIST    = 594182;
    int WHAT_RETRY              = 594183;
}
