/*
 * Retrofit factory that gives every response type the same body converter, passing both the raw
 * class and the full generic type so that nested payload types can be rebuilt.
 */
package com.zenrovik.ads.retrofit2.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ServerConverterFactory extends Converter.Factory {

    private ServerConverterFactory() {
    }

    public static ServerConverterFactory create() {
        return new ServerConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new ServerResponseBodyConverter<>(getRawType(type), type);
    }
}
