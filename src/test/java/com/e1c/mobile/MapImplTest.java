/*
 * Checks MapImpl's map screen and geocoder helpers, reading the fake map's camera and markers by
 * reflection. show asks the app to start the map activity. open builds that activity from the
 * recorded intent and waits until the map exists and its camera listener has been cleared, which
 * the test treats as the camera having settled. The map test checks that the camera fits two
 * markers and that the zoom is capped for one. The geocoder test queries a list of addresses
 * loaded into the shadow geocoder.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;
import engine.ShadowGeocoder;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class MapImplTest {

    @Test
    public void mapFitsTheCameraToTheMarkersAndCapsTheZoom() throws Exception {
        App app = Start.launch("").get();
        // Coordinates come flat as latitude, longitude pairs, one pair per title.
        MapImpl.show(77, new String[] {"Office", "Depot"}, new double[] {55.75, 37.62, 55.70, 37.50});
        MapImpl activity = open(app);
        GoogleMap map = getField(activity, "map");
        CameraPosition camera = getField(map, "camera");
        // The target is the midpoint: (55.75 + 55.70) / 2 = 55.725 and (37.62 + 37.50) / 2 =
        // 37.56.
        assertEquals(55.725, camera.target.latitude, 0.001);
        assertEquals(37.56, camera.target.longitude, 1e-9);
        assertEquals(11.33, camera.zoom, 0.01);
        Set<String> markers = new HashSet<String>();
        for (MarkerOptions marker : (List<MarkerOptions>) getField(map, "markers")) {
            LatLng position = getField(marker, "position");
            markers.add(getField(marker, "title") + " " + position.latitude + "," + position.longitude);
        }
        assertEquals(new HashSet<String>(Arrays.asList("Office 55.75,37.62", "Depot 55.7,37.5")), markers);
        activity.finish();
        // Finishing the screen reports the id that was passed to show.
        assertEquals("NativeOnFinish(77)", Engine.last("NativeOnFinish").toString());

        MapImpl.show(78, new String[] {"Office"}, new double[] {55.75, 37.62});
        camera = getField(getField(open(app), "map"), "camera");
        // A single marker would allow any zoom, so it is capped at 17 and centred on that marker.
        assertEquals(17, camera.zoom, 0);
        assertEquals(55.75, camera.target.latitude, 1e-9);
    }

    @Test
    public void geocoderFindsAddressesByLocationAndByName() throws Exception {
        Start.launch("");
        Address square = address("Red Square, Moscow", 55.754, 37.620);
        Address park = address("Gorky Park, Moscow", 55.729, 37.601);
        ShadowGeocoder.addresses.addAll(Arrays.asList(square, park));
        Geocoder geocoder = MapImpl.getGeoCoder();

        // (55.73, 37.60) is nearer the park than the square, so the park is returned.
        assertSame(park, MapImpl.getAddressByLocation(geocoder, 55.73, 37.60));
        // The lower-case query still finds the address whose line is "Red Square, Moscow".
        assertSame(square, MapImpl.getLocationByAddress(geocoder, "red square"));
        assertNull(MapImpl.getLocationByAddress(geocoder, "Nowhere"));
        // Latitude 95 is out of range and yields no address.
        assertNull(MapImpl.getAddressByLocation(geocoder, 95, 37.60));
    }

    /** Starts the map the app asked for and runs until its camera has settled on the markers. */
    private static MapImpl open(App app) throws Exception {
        MapImpl activity = Robolectric.buildActivity(MapImpl.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Start.runUntil(() -> getField(activity, "map") != null && getField(getField(activity, "map"), "cameraChangeListener") == null);
        return activity;
    }

    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
