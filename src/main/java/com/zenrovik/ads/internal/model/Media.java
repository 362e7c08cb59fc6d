/*
 * Describes one ad media item, a video with its icon, texts and end card, which can be filled from
 * a JSON object, sent between Android components in a Parcel, and downloaded through
 * BaseDownloadItem. Getters pass each string field through Utils.replaceNotNull with an
 * empty-string default, and the parcel, storage and verify code read fields through those getters.
 * The downloaded file is named by the MD5 of the url inside a folder of the app cache. It is
 * accepted only when the file's MD5 equals the hash sent by the server.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.MD5Utils;
import com.zenrovik.ads.internal.Utils;

import java.io.File;
import java.lang.reflect.Type;

import org.json.JSONObject;

public class Media extends BaseDownloadItem implements JsonDeserializable, Parcelable {

    /**
     * Name of the subfolder under the app cache directory that holds downloaded files.
     */
    private static final String VIDEO_PATH = "wudi_ad";

    private String hash;
    private String url;
    private String icon;
    private String title;
    private String description;
    private String button_text;
    private String end_card;
    private long media_id;

    /**
     * parcelable
     */
    public Media() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every field into the wrong slot.
     */
    public Media(Parcel source) {
        this();
        media_id = source.readLong();
        url = source.readString();
        icon = source.readString();
        title = source.readString();
        description = source.readString();
        button_text = source.readString();
        end_card = source.readString();
        hash = source.readString();
    }

    public long getMedia_id() {
        return media_id;
    }

    public String getUrl() {
        return Utils.replaceNotNull(url, "");
    }

    public String getIcon() {
        return Utils.replaceNotNull(icon, "");
    }

    public String getTitle() {
        return Utils.replaceNotNull(title, "");
    }

    public String getDescription() {
        return Utils.replaceNotNull(description, "");
    }

    public String getButton_text() {
        return Utils.replaceNotNull(button_text, "");
    }

    public String getEnd_card() {
        return Utils.replaceNotNull(end_card, "");
    }

    public String getHash() {
        return Utils.replaceNotNull(hash, "");
    }

    /**
     * The media_id as text serves as this item's unique key for the download code.
     */
    @Override
    public String myUnique() {
        return String.valueOf(getMedia_id());
    }

    @Override
    public String myUrl() {
        return getUrl();
    }

    @Override
    public String getStoragePath() {
        // Two items with the same url map to the same file, because the name depends only on the
        // url.
        return new File(getVideoPath(), MD5Utils.getStringMD5(getUrl())).getAbsolutePath();
    }

    @Override
    public File getStorageFile() {
        return new File(getVideoPath(), MD5Utils.getStringMD5(getUrl()));
    }

    @Override
    public boolean verify(File storageFile) {
        // The comparison is an exact string match, so the MD5 text and the server hash must use
        // the same hex case.
        String hash = MD5Utils.getFileMD5String(storageFile);
        return TextUtils.equals(hash, getHash());
    }

    @Override
    public void deserialize(String json, Type realType) throws Exception {
        // optLong gives 0 for a missing key and optString gives an empty string, so only text that
        // is not a JSON object throws.
        final JSONObject object = new JSONObject(json);
        media_id = object.optLong("media_id");
        url = object.optString("url");
        icon = object.optString("icon");
        title = object.optString("title");
        description = object.optString("description");
        button_text = object.optString("button_text");
        end_card = object.optString("end_card");
        hash = object.optString("hash");
    }

    private static String getVideoPath() {
        // Needs the context from WudiAd. The folder is created on first use, so callers can write
        // into the returned path directly.
        File path = new File(WudiAd.getContext().getCacheDir(), VIDEO_PATH);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
    }

    /**
     * Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: media_id, url, icon, title,
        // description, button_text, end_card, hash.
        dest.writeLong(getMedia_id());
        dest.writeString(getUrl());
        dest.writeString(getIcon());
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeString(getButton_text());
        dest.writeString(getEnd_card());
        dest.writeString(getHash());
    }

    /**
     * Parcelable requires this CREATOR so Android can rebuild a Media from a Parcel.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
