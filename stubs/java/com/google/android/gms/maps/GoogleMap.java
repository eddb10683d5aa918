/*
 * Stand-in for the Google Maps library's map object: it keeps the camera and the markers; camera
 * moves are applied at once and reported to the listener on the main thread, as the real map does
 * after it redraws.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    View view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap() {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        camera = update.apply(camera, width, height);
        notifyCameraChange();
    }

    /**
     * Returns nothing in this stub, while the library's addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    void notifyCameraChange() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            }
        });
    }
}
