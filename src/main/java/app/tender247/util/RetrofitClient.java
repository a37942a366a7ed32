/*
 * Builds Retrofit instances for the web service at AppConstants.serviceUrl, with Gson for body
 * conversion and an OkHttp client that logs each call at BASIC level. INSTANCE is created eagerly,
 * but each getter call builds a fresh OkHttpClient and Retrofit. getLiveRetrofit and getRetrofit
 * produce the same configuration.
 */
package app.tender247.util;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {

    public static final RetrofitClient INSTANCE = new RetrofitClient();

    private RetrofitClient() {}

    private final HttpLoggingInterceptor createLoggingInterceptor() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines with timing and size, not headers or
        // bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return loggingInterceptor;
    }

    private final OkHttpClient createHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(createLoggingInterceptor());
        return builder.build();
    }

    public final Retrofit getLiveRetrofit() {

        return new Retrofit.Builder()
                .client(createHttpClient())
                .baseUrl(AppConstants.serviceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public final Retrofit getRetrofit() {

        return new Retrofit.Builder()
                .client(createHttpClient())
                .baseUrl(AppConstants.serviceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
