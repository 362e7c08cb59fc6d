package com.zenrovik.ads.internal;

import java.io.Closeable;

public class IOUtils {

    private IOUtils() {
    }

    /**
     * Null is skipped, and a failure to close is only logged.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable throwable) {
                Log.printStackTrace(throwable);
            }
        }
    }
}
