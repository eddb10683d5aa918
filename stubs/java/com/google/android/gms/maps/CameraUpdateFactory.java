/*
 * Stand-in for the Google Maps library's camera update factory. Zoom follows the Web Mercator
 * tiling of the real maps: at zoom z the world is 256 * 2^z pixels wide; the largest zoom is 21.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, Math.min(zoom, MAX_ZOOM));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width - 2 * padding <= 0 || height - 2 * padding <= 0)
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;
                double lngSpan = (east >= west ? east - west : east + 360 - west) / 360;
                double yNorth = mercatorY(bounds.northeast.latitude);
                double ySouth = mercatorY(bounds.southwest.latitude);
                double zoomX = log2((width - 2 * padding) / (256 * lngSpan));
                double zoomY = log2((height - 2 * padding) / (256 * (ySouth - yNorth)));
                float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
                double centerLng = west + lngSpan * 180;
                double centerLat = latitude((yNorth + ySouth) / 2);
                return new CameraPosition(new LatLng(centerLat, centerLng > 180 ? centerLng - 360 : centerLng), zoom);
            }
        };
    }

    /** The Mercator y of a latitude, 0 at the top of the world and 1 at its bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
