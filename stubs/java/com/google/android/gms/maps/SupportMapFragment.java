/*
 * Stand-in for the Google Maps library (the map renderer and its service), which these machines do
 * not have in a form that fits the app's support library. The map is a plain grey view; the
 * GoogleMap it hands out keeps the camera and markers.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        map.view = view;
        return view;
    }

    /** Hands the map over on the main thread, then reports the camera as settled, as a first render does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
        map.notifyCameraChange();
    }
}
