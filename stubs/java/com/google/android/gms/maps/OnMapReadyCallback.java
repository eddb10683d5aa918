/*
 * Stand-in for the Google Maps library (the map renderer and its service), which these machines do
 * not have in a form that fits the app's support library. Only the members the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
