package com.zenrovik.ads.internal.core;

/**
 * @hide
 */
public interface ReportApi {
    /**
     * Reporting shared by ad types, implemented by Reporter below.
     */
    void log(String event, String message);
    void register();
    void reportAge(boolean eighteen);
}
