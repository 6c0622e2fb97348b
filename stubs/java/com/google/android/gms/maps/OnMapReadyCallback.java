/*
 * Stand-in for the Google Play services Maps API (map renderer): the callback that receives the GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
