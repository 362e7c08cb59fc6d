/*
 * Makes Retrofit services over one shared OkHttpClient: the ad server's service, built once with
 * the singleton, and a fresh service for each download, based on the folder of its URL.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiAdConfigs;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.retrofit2.converter.ServerConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit services: the ad server's, and one on the folder of each download's URL.
 */
public class ApiManager {

    private static final ApiManager sInstance = new ApiManager();

    /**
     * Shared by every service built here, so they all use one connection pool.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final ApiService mService;

    private ApiManager() {
        // Runs when the class is first used, so SERVER_URL must be a valid base URL ending in a
        // slash or construction throws.
        mService = create(WudiAdConfigs.SERVER_URL);
    }

    public static ApiManager getInstance() {
        return sInstance;
    }

    public ApiService getService() {
        return mService;
    }

    /**
     * The item's URL must pass Preconditions.isDownloadServiceSource.
     */
    public ApiService getDownloadService(DownloadItem item) {
        String url = item.myUrl();
        return create(url.substring(0, url.lastIndexOf("/") + 1));
    }

    private ApiService create(String baseUrl) {
        // Every call builds a new Retrofit instance; replies are parsed by ServerConverterFactory.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mClient)
                .addConverterFactory(ServerConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
