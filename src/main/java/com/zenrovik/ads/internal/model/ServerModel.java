/*
 * Holds the envelope of a server reply (status code, time, country and message) together with a
 * payload of type T, and fills itself from JSON. deserialize reads the plain fields first, then
 * passes the "data" text and T's type to Deserialize.deserialize. Data does the same one level
 * down for "videos". For example, realType ServerModel<Data<List<Media>>> gives data a Data object
 * whose videos become a List of Media.
 */
package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.ClassUtils;

import java.lang.reflect.Type;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ServerModel<T> implements JsonDeserializable {
    /**
     * The converter treats any other code as a server error whose model is still returned.
     */
    public static final int CODE_SUCCESS = 0;

    private int code;
    private long time;
    private String country;
    private String message;
    private T data;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    @Override
    public void deserialize(String json, Type realType) throws Exception {
        final JSONObject object = new JSONObject(json);
        // The plain fields are set before the payload, so code is already known if parsing the
        // payload throws.
        code = object.optInt("code");
        time = object.optLong("time");
        message = object.optString("message");
        country = object.optString("country");

        Type dataType = ClassUtils.getGenericType(realType);
        // A missing key gives an empty string. A JsonDeserializable payload then fails to parse
        // and throws after code is set.
        data = JsonDeserializable.Deserialize.deserialize(dataType, object.optString("data"));
    }

    @SuppressWarnings("unused")
    public static class Data<V> implements JsonDeserializable {
        private int group;
        private V videos;

        public V getVideos() {
            return videos;
        }

        public void setVideos(V videos) {
            this.videos = videos;
        }

        public int getGroup() {
            return group;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        @Override
        public void deserialize(String json, Type realType) throws Exception {
            final JSONObject object = new JSONObject(json);
            group = object.optInt("group");

            Type videosType = ClassUtils.getGenericType(realType);
            // Same pattern as data: the generic argument of Data picks the type used for the
            // "videos" text.
            videos = JsonDeserializable.Deserialize.deserialize(videosType, object.optString("videos"));
        }
    }
}
