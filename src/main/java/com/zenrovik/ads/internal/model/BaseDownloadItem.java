package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.MD5Utils;

import java.io.File;

/**
 * Holds a download's length and progress in memory. A file without a hash to check passes when it
 * is there whole and not empty.
 */
public abstract class BaseDownloadItem implements DownloadItem {

    private long contentLength;
    private long progress;

    @Override
    public void setContentLength(long length) {
        contentLength = length;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public long getProgress() {
        return progress;
    }

    @Override
    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public boolean verify(File file) {
        return file != null && file.isFile() && file.length() > 0
                && (contentLength <= 0 || file.length() == contentLength);
    }

    @Override
    public String getStoragePath() {
        return getStorageFile().getAbsolutePath();
    }

    /**
     * Progress lives in memory only, so there is nothing to save.
     */
    @Override
    public void updateSave() {
    }

    /**
     * The file for a URL in the SDK's cache folder, named by the MD5 of the URL.
     */
    static File cacheFile(String url, String suffix) {
        File dir = new File(WudiAd.getContext().getCacheDir(), "wudi_ad");
        dir.mkdirs();
        return new File(dir, MD5Utils.getStringMD5(url) + suffix);
    }
}
