package com.zenrovik.ads.internal.model;

import java.io.File;

/**
 * A file the SDK downloads from myUrl() to getStorageFile(), accepted when verify passes.
 */
public interface DownloadItem {
    void setContentLength(long length);

    long getContentLength();

    long getProgress();

    void setProgress(long progress);

    boolean verify(File file);

    String myUnique();

    String myUrl();

    String getStoragePath();

    File getStorageFile();

    void updateSave();
}
