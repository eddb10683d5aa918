/*
 * Stand-in for the Google Maps library's camera update: a new camera position worked out from the
 * current one and the map's size in pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
