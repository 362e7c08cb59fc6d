/*
 * Wraps one campaign as a Parcelable handle that UI code can hold and pass along. It answers
 * display queries from the campaign and forwards player events, image loading, age reporting, web
 * view and installer requests to the ResourceManager singleton. Each getter falls back to a fixed
 * value when no campaign is held, and destroy detaches whatever wrapper the manager has
 * registered.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.UICampaign;

public class ResourceApiWrapper implements ResourceApi, Parcelable {

    /**
     * Can be null after unparceling if null was written, which is why every getter below checks it
     * before reading.
     */
    public final UICampaign mUICampaign;

    public ResourceApiWrapper(Campaign campaign) {
        // The Campaign is stored as the UICampaign that all getters and dispatches read.
        this.mUICampaign = campaign;
    }

    public ResourceApiWrapper(Parcel in) {
        // Reads back the single value written by writeToParcel, using this class's loader to
        // resolve the campaign's concrete Parcelable class.
        this.mUICampaign = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the campaign is written, so the Parcel constructor must read exactly one Parcelable
        // to stay in step.
        dest.writeParcelable(mUICampaign, 0);
    }

    public void dispatchPlayerStarted(Activity activity, String ua) {
        ResourceManager.getInstance().dispatchPlayerStarted(activity, mUICampaign, ua);
    }

    public void dispatchPlayerCompleted(Activity activity) {
        ResourceManager.getInstance().dispatchPlayerCompleted(activity, mUICampaign);
    }

    public void dispatchPlayerClicked(Activity activity) {
        ResourceManager.getInstance().dispatchPlayerClicked(activity, mUICampaign);
    }

    public void dispatchPlayerClosed() {
        ResourceManager.getInstance().dispatchPlayerClosed(mUICampaign);
    }

    public void dispatchPlayerError(Activity activity, String reason, boolean completed) {
        ResourceManager.getInstance().dispatchPlayerError(activity, mUICampaign, reason, completed);
    }

    public void loadImage(ImageView imageView, String url) {
        ResourceManager.getInstance().loadImage(imageView, url);
    }

    public boolean isAgeCollected() {
        return ResourceManager.getInstance().isAgeCollected();
    }

    public void reportAge(boolean yes) {
        ResourceManager.getInstance().reportAge(yes);
    }

    public CacheWebView getCacheWebView(Context context) {
        return ResourceManager.getInstance().getCacheWebView(context);
    }

    public void launchAppInstaller(Object apk) {
        ResourceManager.getInstance().launchAppInstaller(apk);
    }

    public void destroy() {
        // Clears the manager's slot without checking which wrapper it holds; until another wrapper
        // is set, downloaded Apk items are not handed to the installer.
        ResourceManager.getInstance().setResourceApi(null);
    }

    public boolean isPlayable() {
        return mUICampaign != null && mUICampaign.isPlayable();
    }

    public int getUIType() {
        // With no campaign the type defaults to 1, the end type to 0 and the play time to 5, while
        // string getters return null and boolean checks return false.
        return mUICampaign != null ? mUICampaign.getUIType() : 1;
    }

    public int getUIEndType() {
        return mUICampaign != null ? mUICampaign.getUIEndType() : 0;
    }

    public long getUIPlayTime() {
        return mUICampaign != null ? mUICampaign.getUIPlayTime() : 5;
    }

    public String getUIEndCard() {
        return mUICampaign != null ? mUICampaign.getUIEndCard() : null;
    }

    public String getUIIcon() {
        return mUICampaign != null ? mUICampaign.getUIIcon() : null;
    }

    public String getUITitle() {
        return mUICampaign != null ? mUICampaign.getUITitle() : null;
    }

    public String getUIDescription() {
        return mUICampaign != null ? mUICampaign.getUIDescription() : null;
    }

    public String getUIButtonText() {
        return mUICampaign != null ? mUICampaign.getUIButtonText() : null;
    }

    public String getUIPlayUrl() {
        return mUICampaign != null ? mUICampaign.getUIPlayUrl() : null;
    }

    public boolean isHtmlEndCard() {
        return mUICampaign != null && mUICampaign.isHtmlEndCard();
    }

    /**
     * Parcelable requires this static field; it rebuilds wrappers through the Parcel constructor.
     */
    public static final Creator<ResourceApiWrapper> CREATOR = new Creator<ResourceApiWrapper>() {
        @Override
        public ResourceApiWrapper createFromParcel(Parcel in) {
            return new ResourceApiWrapper(in);
        }

        @Override
        public ResourceApiWrapper[] newArray(int size) {
            return new ResourceApiWrapper[size];
        }
    };
}
