/*
 * Stand-in for the Google Play services Maps API (map renderer): initialisation, which has nothing to set up here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
