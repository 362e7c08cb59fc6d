package com.zenrovik.ads.internal.model;

import android.os.Parcel;

import com.zenrovik.ads.internal.Utils;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * One ad of the server's list: its ids, bid and UI settings, and the Media it plays.
 */
public class Campaign implements UICampaign, JsonDeserializable {

    /**
     * End type whose end card is an HTML page; any other shows the end card as an image.
     */
    public static final int END_TYPE_HTML = 1;

    private String ad_id;
    private long sub_task_id;
    private String bundle_id;
    private String ecpm;
    private int is_normal;
    private int type;
    private int end_type;
    private long play_time;
    private String apk;
    private Media media;

    public Campaign() {
    }

    protected Campaign(Parcel in) {
        ad_id = in.readString();
        sub_task_id = in.readLong();
        bundle_id = in.readString();
        ecpm = in.readString();
        is_normal = in.readInt();
        type = in.readInt();
        end_type = in.readInt();
        play_time = in.readLong();
        apk = in.readString();
        media = in.readParcelable(Media.class.getClassLoader());
    }

    @Override
    public void deserialize(String json, Type realType) throws Exception {
        JSONObject object = new JSONObject(json);
        ad_id = object.optString("ad_id");
        sub_task_id = object.optLong("sub_task_id");
        bundle_id = object.optString("bundle_id");
        ecpm = object.optString("ecpm");
        is_normal = object.optInt("is_normal");
        type = object.optInt("type");
        end_type = object.optInt("end_type");
        play_time = object.optLong("play_time");
        apk = object.optString("apk");
        if (object.has("media")) {
            media = Deserialize.deserialize(Media.class, object.getString("media"));
        }
    }

    public Media getMedia() {
        return media;
    }

    public String getAd_id() {
        return ad_id;
    }

    public long getSub_task_id() {
        return sub_task_id;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public String getEcpm() {
        return ecpm;
    }

    public int getIs_normal() {
        return is_normal;
    }

    public String getApk() {
        return apk;
    }

    /**
     * Its media file still matches the server's hash.
     */
    public boolean isValid() {
        return media != null && media.verify(media.getStorageFile());
    }

    /**
     * Its eCPM beats the bid.
     */
    public boolean bidding(double bid) {
        return Utils.toSafeDouble(ecpm, 0) > bid;
    }

    /**
     * It beats the other campaign, or there is none.
     */
    public boolean bidding(Campaign other) {
        return other == null || bidding(Utils.toSafeDouble(other.ecpm, 0));
    }

    /**
     * Its media file is on disk.
     */
    @Override
    public boolean isPlayable() {
        return media != null && media.getStorageFile().isFile();
    }

    @Override
    public int getUIType() {
        return type;
    }

    @Override
    public int getUIEndType() {
        return end_type;
    }

    @Override
    public long getUIPlayTime() {
        return play_time;
    }

    @Override
    public String getUIEndCard() {
        return media != null ? media.getEnd_card() : null;
    }

    @Override
    public String getUIIcon() {
        return media != null ? media.getIcon() : null;
    }

    @Override
    public String getUITitle() {
        return media != null ? media.getTitle() : null;
    }

    @Override
    public String getUIDescription() {
        return media != null ? media.getDescription() : null;
    }

    @Override
    public String getUIButtonText() {
        return media != null ? media.getButton_text() : null;
    }

    @Override
    public String getUIPlayUrl() {
        return media != null ? media.getStoragePath() : null;
    }

    @Override
    public boolean isHtmlEndCard() {
        return end_type == END_TYPE_HTML;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ad_id);
        dest.writeLong(sub_task_id);
        dest.writeString(bundle_id);
        dest.writeString(ecpm);
        dest.writeInt(is_normal);
        dest.writeInt(type);
        dest.writeInt(end_type);
        dest.writeLong(play_time);
        dest.writeString(apk);
        dest.writeParcelable(media, flags);
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
}
