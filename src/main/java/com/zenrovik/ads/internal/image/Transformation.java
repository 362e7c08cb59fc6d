package com.zenrovik.ads.internal.image;

import android.graphics.Bitmap;

/**
 * Applied to a decoded bitmap before it is shown, when found on an ImageView's tag.
 */
public interface Transformation {
    Bitmap transform(Bitmap source);
}
