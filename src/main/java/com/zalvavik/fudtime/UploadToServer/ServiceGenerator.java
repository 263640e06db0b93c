/*
 * Builds one Retrofit instance at class load, bound to Common.API_BASE_URL with a default
 * OkHttpClient, and creates each requested service interface from it, so all services share that
 * client.
 */
package com.zalvavik.fudtime.UploadToServer;

import com.zalvavik.fudtime.utils.Common;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Makes the Retrofit services of the file server (Common.API_BASE_URL).
 */
public class ServiceGenerator {
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Common.API_BASE_URL)
            .client(new OkHttpClient())
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
