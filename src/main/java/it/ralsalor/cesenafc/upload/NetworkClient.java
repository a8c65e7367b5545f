/*
 * Builds a single Retrofit on first use for the upload base URL, with Gson conversion and an
 * OkHttp client that logs traffic, and returns that same instance on every later call.
 */
package it.ralsalor.cesenafc.upload;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the profile image upload, built once and then reused.
 */
public class NetworkClient {

    /**
     * The trailing '/' is needed: Retrofit rejects a base URL without one, and relative paths such
     * as profiles/Me/Image then resolve under v2.1/.
     */
    private static final String BASE_URL = "https://api.club.example/v2.1/";

    /**
     * Static, so the first client built is shared across the whole process.
     */
    private static Retrofit retrofit;

    public static Retrofit getRetrofitClient(Context context) {
        if (retrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY logs the headers and full body of every request and reply.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
