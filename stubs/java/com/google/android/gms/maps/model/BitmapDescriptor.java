/*
 * Stand-in for the Google Play services Maps API (map renderer): a marker icon, kept as the drawable resource it names.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
