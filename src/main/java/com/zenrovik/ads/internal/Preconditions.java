/*
 * Checks whether a download item's URL can give the base that ApiManager.getDownloadService cuts
 * from it.
 */
package com.zenrovik.ads.internal;

import com.zenrovik.ads.internal.model.DownloadItem;

public class Preconditions {
    private static final String TAG = "Preconditions";

    private Preconditions() {
    }

    /**
     * 判断下载地址是否为下载中心服务列表
     */
    public static boolean isDownloadServiceSource(DownloadItem downloadItem) {
        boolean ret = false;
        if (downloadItem != null) {
            String url = downloadItem.myUrl();
            if (url != null) {
                if (url.contains("/")) {
                    url = url.substring(0, url.lastIndexOf("/") + 1);
                    if (url.contains("http://") || url.contains("https://")) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

}
