/*
 * Stand-in for the Google App Indexing API: keeps the last action started and the last one ended.
 * Nothing is sent anywhere.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    private Action lastStarted;
    private Action lastEnded;

    AppIndexApi() {
    }

    public synchronized void start(GoogleApiClient client, Action action) {
        lastStarted = action;
    }

    public synchronized void end(GoogleApiClient client, Action action) {
        lastEnded = action;
    }
}
