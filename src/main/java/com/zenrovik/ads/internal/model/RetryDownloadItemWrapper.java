/*
 * Wraps a download item with a retry counter and forwards every DownloadItem call to the wrapped
 * item, so progress, length and saving land on the original. The counter is read and decremented
 * under the wrapper's own lock. getOrigin returns the wrapped item.
 */
package com.zenrovik.ads.internal.model;

import java.io.File;

public class RetryDownloadItemWrapper implements DownloadItem {
    private final DownloadItem mReal;
    /**
     * Remaining attempts, starting at the constructor's value. Nothing here stops it from going
     * below zero.
     */
    private int count;

    public RetryDownloadItemWrapper(DownloadItem real, int count) {
        mReal = real;
        this.count = count;
    }

    public int count() {
        synchronized (this) {
            return count;
        }
    }

    /**
     * count-- is not atomic, so the lock keeps decrements from concurrent threads from being lost.
     */
    public void countDown() {
        synchronized (this) {
            count--;
        }
    }

    public DownloadItem getOrigin() {
        return mReal;
    }


    @Override
    public void setContentLength(long length) {
        mReal.setContentLength(length);
    }

    @Override
    public long getContentLength() {
        return mReal.getContentLength();
    }

    @Override
    public long getProgress() {
        return mReal.getProgress();
    }

    @Override
    public void setProgress(long progress) {
        mReal.setProgress(progress);
    }


    @Override
    public boolean verify(File file) {
        return mReal.verify(file);
    }

    @Override
    public String myUnique() {
        return mReal.myUnique();
    }

    @Override
    public String myUrl() {
        return mReal.myUrl();
    }

    @Override
    public String getStoragePath() {
        return mReal.getStoragePath();
    }

    @Override
    public File getStorageFile() {
        return mReal.getStorageFile();
    }

    @Override
    public void updateSave() {
        mReal.updateSave();
    }
}
