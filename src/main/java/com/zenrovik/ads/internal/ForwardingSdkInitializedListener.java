/*
 * Wraps another SdkInitializedListener and forwards onInitialized to it, doing nothing when the
 * wrapped listener is null; getOriginListener returns the wrapped instance.
 */
package com.zenrovik.ads.internal;

import com.zenrovik.ads.SdkInitializedListener;

public class ForwardingSdkInitializedListener implements SdkInitializedListener {

    private final SdkInitializedListener mListener;

    public ForwardingSdkInitializedListener(final SdkInitializedListener listener) {
        mListener = listener;
    }

    @Override
    public void onInitialized() {
        if (mListener != null) {
            mListener.onInitialized();
        }
    }

    public SdkInitializedListener getOriginListener() {
        return mListener;
    }
}
