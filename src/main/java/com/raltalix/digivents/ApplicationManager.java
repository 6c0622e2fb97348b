package com.raltalix.digivents;

import android.content.Context;

/**
 * Dà ai gestori (ManagerEventi) l'accesso alle preferenze dell'applicazione.
 */
public class ApplicationManager {

    private final Context context;

    public ApplicationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Preferences getPreferences() {
        return Preferences.instance(context);
    }
}
