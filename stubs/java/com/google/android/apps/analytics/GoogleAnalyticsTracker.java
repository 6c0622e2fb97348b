/*
 * Stand-in for the legacy Google Analytics SDK (GoogleAnalyticsTracker). There is no analytics
 * service: the tracker keeps the session it is started with, the custom variables and the pages
 * tracked in it, and stopSession ends it.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    private String accountId;
    private int dispatchPeriod;
    private Context context;
    private final Map<Integer, String[]> customVars = new HashMap<>();
    private final List<String> pageViews = new ArrayList<>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null)
            instance = new GoogleAnalyticsTracker();
        return instance;
    }

    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        this.dispatchPeriod = dispatchPeriod;
        this.context = context.getApplicationContext();
        customVars.clear();
        pageViews.clear();
    }

    public synchronized void setCustomVar(int index, String name, String value, int scope) {
        customVars.put(index, new String[] { name, value, String.valueOf(scope) });
    }

    public synchronized void trackPageView(String pageUrl) {
        if (accountId != null)
            pageViews.add(pageUrl);
    }

    public synchronized void stopSession() {
        accountId = null;
        context = null;
    }
}
