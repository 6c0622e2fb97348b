/*
 * Stand-in for the Google Play services Maps API (map renderer): a marker on a GoogleMap, holding the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
