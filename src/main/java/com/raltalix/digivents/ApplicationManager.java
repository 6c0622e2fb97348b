package com.raltalix.digivents;

import android.content.Context;

/**
 * Gives the managers (ManagerEventi) access to the application's preferences.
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
