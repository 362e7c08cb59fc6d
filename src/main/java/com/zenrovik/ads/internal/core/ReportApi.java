package com.zenrovik.ads.internal.core;

/**
 * @hide
 */
public interface ReportApi {
    /**
     * Reporting shared by ad types, implemented by Reporter.
     */
    void log(String event, String message);
    void register();
    void reportAge(boolean eighteen);
}
