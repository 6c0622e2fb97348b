/*
 * Stand-in for the LinkedIn Mobile SDK (sign-in service). There is no LinkedIn sign-in here:
 * init keeps the scope it asks for and reports to its listener, on the main thread, that sign-in
 * is not available, so no session (and no access token) is ever opened.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;

    private Scope scope;
    private String accessToken;

    private LISessionManager() {
    }

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null)
            instance = new LISessionManager();
        return instance;
    }

    public void init(Activity activity, Scope scope, final AuthListener listener, boolean showGoToAppStoreDialog) {
        this.scope = scope;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthError(new LIAuthError("LinkedIn sign-in is not available"));
            }
        });
    }

    /** No sign-in activity is ever started, so there is no result to take. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    String getAccessToken() {
        return accessToken;
    }
}
