package com.zenrovik.ads.internal.model;

import java.io.File;

/**
 * An app's package archive, downloaded when its ad is clicked.
 */
public class Apk extends BaseDownloadItem {

    private final String url;

    public Apk(String url) {
        this.url = url;
    }

    @Override
    public String myUnique() {
        return url;
    }

    @Override
    public String myUrl() {
        return url;
    }

    @Override
    public File getStorageFile() {
        return cacheFile(url, ".apk");
    }
}
