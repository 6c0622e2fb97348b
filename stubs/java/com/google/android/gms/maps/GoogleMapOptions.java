/*
 * Stand-in for the Google Play services Maps API (map renderer): the options a map fragment is created with, kept as they are set.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean liteMode;
    private boolean mapToolbarEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean zoomControlsEnabled;
    private float maxZoomPreference = 21f;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions maxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
        return this;
    }
}
