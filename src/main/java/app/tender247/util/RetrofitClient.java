package app.tender247.util;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;

public final class RetrofitClient {

    public static final RetrofitClient INSTANCE = new RetrofitClient();

    private RetrofitClient() {}

    private final HttpLoggingInterceptor createLoggingInterceptor() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return loggingInterceptor;
    }

    private final OkHttpClient createHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(createLoggingInterceptor());
        return builder.build();
    }

    public final Retrofit getLiveRetrofit() {

        Retrofit retrofit = new Retrofit.Builder()
                .client(createHttpClient())
                .baseUrl("http://bidportal.example:8080/BidPortalWS/service/")
                .addConverterFactory(ma.a_2.f())
                .build();

        return retrofit;
    }

    public final Retrofit getRetrofit() {

        Retrofit retrofit = new Retrofit.Builder()
                .client(createHttpClient())
                .baseUrl("http://bidportal.example/BPWS/service/")
                .addConverterFactory(ma.a_2.f())
                .build();

        return retrofit;
    }
}
