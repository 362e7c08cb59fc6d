package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.zenrovik.ads.internal.cache.CacheWebView;

/**
 * What the player screen calls for the campaign it plays.
 */
public interface ResourceApi {
    void dispatchPlayerStarted(Activity activity, String ua);

    void dispatchPlayerCompleted(Activity activity);

    void dispatchPlayerClicked(Activity activity);

    void dispatchPlayerClosed();

    void dispatchPlayerError(Activity activity, String reason, boolean completed);

    void loadImage(ImageView imageView, String url);

    boolean isAgeCollected();

    void reportAge(boolean yes);

    CacheWebView getCacheWebView(Context context);

    void destroy();

    long getUIPlayTime();

    String getUIEndCard();

    String getUIIcon();

    String getUITitle();

    String getUIDescription();

    String getUIButtonText();

    String getUIPlayUrl();

    boolean isHtmlEndCard();
}
