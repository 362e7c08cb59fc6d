/*
 * Turns a Retrofit response body into a String or a JsonDeserializable object of the requested
 * type, reading the whole body as text first. Parse failures become IOException, except when the
 * result is a ServerModel that already holds a non-success code. In that case the partly filled
 * model is returned so callers can read the error.
 */
package com.zenrovik.ads.retrofit2.converter;

import com.zenrovik.ads.internal.ClassUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.JsonDeserializable;
import com.zenrovik.ads.internal.model.ServerModel;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class ServerResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Class<T> tClass;
    private final Type type;

    ServerResponseBodyConverter(Class<T> tClass, Type type) {
        this.tClass = tClass;
        this.type = type;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        T t = null;
        // Try-with-resources closes the body whether parsing succeeds or throws.
        try (ResponseBody ignored = value;) {
            final String json = value.string();
            if (tClass != null && JsonDeserializable.class.isAssignableFrom(tClass)) {
                t = ClassUtils.newInstance(tClass);
                if (t != null) {
                    ((JsonDeserializable) t).deserialize(json, type);
                }
            } else if (tClass == String.class) {
                return (T) json;
            }
        } catch (Throwable tr) {
            if (tr instanceof IOException) {
                // I/O errors from reading the body are rethrown unchanged.
                throw (IOException) tr;
            } else {
                Log.printStackTrace(tr);
                // A body that can't be read fails the call, unless the server's error code was
                // read before its missing or unreadable data.
                if (!(t instanceof ServerModel) || ((ServerModel<?>) t).getCode() == ServerModel.CODE_SUCCESS) {
                    throw new IOException(tr);
                }
            }
        }
        // Types that are neither String nor JsonDeserializable come back as null.
        return t;
    }
}
