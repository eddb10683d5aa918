/*
 * Stand-in for the device's geocoding service, which Robolectric answers only in part (its own
 * Geocoder shadow leaves the by-name lookup that Geocoder.getFromLocationName(String, int) makes
 * waiting 60 s for a service that never replies). Given an address book (addresses), it answers
 * the two calls where Geocoder reaches the service: by location, the addresses nearest the point
 * first; by name, the addresses whose lines contain the name, ignoring case. The synchronous
 * Geocoder methods the app calls are Android's own and wait on these answers.
 */
package engine;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    public static final List<Address> addresses = new ArrayList<Address>();

    static void reset() {
        addresses.clear();
    }

    @Implementation
    protected void getFromLocation(final double latitude, final double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("latitude or longitude out of range"); // as Android's request does
        List<Address> found = new ArrayList<Address>();
        for (Address address : addresses) if (address.hasLatitude() && address.hasLongitude()) found.add(address);
        Collections.sort(found, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
        listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
    }

    /**
     * Unlike Android, which throws IllegalArgumentException for a null name or an out-of-range
     * box, this stub ignores the box and fails on a null name with NullPointerException.
     */
    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        String name = locationName.toLowerCase(Locale.ROOT);
        for (Address address : addresses) {
            if (found.size() == maxResults) break;
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i).toLowerCase(Locale.ROOT).contains(name)) {
                    found.add(address);
                    break;
                }
            }
        }
        listener.onGeocode(found);
    }

    private static float distance(Address address, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), result);
        return result[0];
    }
}
