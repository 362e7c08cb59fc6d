package com.zenrovik.ads.internal.model;

import java.io.File;

public class Image extends BaseDownloadItem {

    private final String source;

    public Image(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String myUnique() {
        return source;
    }

    @Override
    public String myUrl() {
        return source;
    }

    @Override
    public File getStorageFile() {
        return cacheFile(source, "");
    }
}
