/*
 * Builds a Retrofit implementation of FabiService on the application's shared OkHttp client. It
 * uses a Gson converter that reads dates in DATE_FORMAT and delivers callbacks through the
 * MAIN_THREAD executor. Each getService call builds a new Gson and a new Retrofit instance.
 */
package com.raltalix.digivents.fabi.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {

    /**
     * Read on every getService call, so a change to this mutable static affects only services
     * built afterwards.
     */
    public static String API_URL = "http://api.eventapp.example";
    public static String FEED_URL = "http://www.news-feed.example/public/xml/";
    public static String MAGAZINE_FEED_URL = "http://www.members-feed.example/feed-magazine.php";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public ServiceFactory() {
    }

    public static FabiService getService() {
        final OkHttpClient httpClient = com.raltalix.digivents.application.services.ServiceFactory.getHttpClient();

        // DATE_FORMAT has no zone field, so parsed dates are read in the device's default time
        // zone.
        final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(com.raltalix.digivents.application.services.ServiceFactory.MAIN_THREAD)
                .build();

        return retrofit.create(FabiService.class);
    }

}
