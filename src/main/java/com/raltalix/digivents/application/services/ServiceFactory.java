package com.raltalix.digivents.application.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.digivents.application.ApplicationData_V2;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services of the platform. They are built on every call, so a change of the server
 * settings in ApplicationData_V2 is picked up at once; the OkHttp client is shared.
 */
public class ServiceFactory {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static OkHttpClient httpClient = null;

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public static DigiventsService getService() {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        return retrofit(ApplicationData_V2.DIGIVENTS_API_URL, gson).create(DigiventsService.class);
    }

    /**
     * Like getService, but the Gson reads and writes only @Expose fields, so a saved EvtUser
     * carries only its exposed data.
     */
    public static DigiventsService getServiceForUserSave() {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).excludeFieldsWithoutExposeAnnotation().create();
        return retrofit(ApplicationData_V2.DIGIVENTS_API_URL, gson).create(DigiventsService.class);
    }

    public static DigiventsApiService getApiService() {
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        return retrofit(ApplicationData_V2.WEB_API_URL, gson).create(DigiventsApiService.class);
    }

    private static Retrofit retrofit(String baseUrl, Gson gson) {
        // Retrofit needs a base URL ending with "/"; DIGIVENTS_API_URL is kept without it.
        if (!baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(MAIN_THREAD)
                .build();
    }

    /**
     * enqueue callbacks run on the main thread, as Retrofit does on a device, since they touch views.
     */
    public static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    };
}
