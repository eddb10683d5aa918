/*
 * Tests LocationTools against the shadowed location manager, a fake Play services location client
 * and the engine call recorder. The first test covers provider lists, the permission check,
 * filtering fixes by time and distance, and provider status reports. The second covers adding,
 * removing and clearing geofences, one finish report per operation, stored regions across a
 * disconnect, and a border crossing handled while the app is in front. It also checks the limit on
 * geofences. The third checks that a crossing with no app running becomes a system notification;
 * the last covers missing Play services.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import engine.Engine;
import engine.ShadowGooglePlayServicesUtilLight;
import engine.ShadowLocationClientImpl;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {

    @Test
    public void fixesMeetingTimeAndDistanceReachTheEngine() throws Exception {
        App app = Start.launch("").get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationTools tools = new LocationTools(7);

        // Three providers exist but only two are enabled, because the network provider is off
        // here.
        assertEquals(3, tools.getProviders(false).length);
        assertEquals(2, tools.getProviders(true).length); // network is off
        // Locating stays disabled until fine location permission is granted.
        assertFalse(tools.getEnabled());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(tools.getEnabled());
        assertEquals("gps", tools.getMostAcurateProvider(true));
        assertEquals("network", tools.getMostPowerSavingProvider(false));

        // A fix is reported only when both its time and its distance from the last reported fix
        // clear the limits 10 and 5. The handler id 42 comes back as the second argument of each
        // report.
        LocationTools.LocationChangeHandler handler = tools.startProvider(42, "gps", 10, 5);
        fix(manager, 55.75, 1000);    // the first fix
        // 0.00003 degrees of latitude is about 3 m, at roughly 111 km per degree.
        fix(manager, 55.75003, 7000); // 3 m and 6 s later: dropped
        // 0.0002 degrees is about 22 m from the first fix, so both limits are cleared.
        fix(manager, 55.7502, 13000); // 22 m and 12 s after the first
        fix(manager, 55.7504, 14000); // 1 s later: dropped
        tools.stopProvider(handler);
        // Not reported after stopping, yet getLastLocation still returns it below.
        fix(manager, 55.76, 60000);
        List<Engine.Call> calls = Engine.find("NativeOnLocationChanged");
        assertEquals(2, calls.size());
        // The first argument is the id given to the constructor.
        assertEquals(7L, calls.get(1).arg(0));
        assertEquals(42L, calls.get(1).arg(1));
        assertEquals(55.7502, ((Location) calls.get(1).arg(2)).getLatitude(), 0);
        assertEquals(55.76, tools.getLastLocation("gps").getLatitude(), 0);

        tools.startProviderStatusListener();
        shadowOf(manager).setProviderEnabled("gps", false);
        shadowOf(Looper.getMainLooper()).idle();
        tools.stopProviderStatusListener();
        shadowOf(manager).setProviderEnabled("gps", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The network entry comes first, and gps coming back is not reported once the listener has
        // stopped.
        assertEquals(Arrays.asList("NativeOnProviderStatusChanged(7, \"network\", false)",
                "NativeOnProviderStatusChanged(7, \"gps\", false)"), statusCalls());
    }

    @Test
    public void geofencesAreKeptByPlayServicesAndACrossingReachesTheEngine() throws Exception {
        App app = Start.launch("").get();
        LocationTools tools = new LocationTools(7);
        // Adding before connecting fails, and the failure is still reported as a finished
        // operation.
        tools.addMonitoredRegion("g0", 55.7, 37.5, 100, "d0", "Before", "b1");
        assertEquals("NativeOnOperationFinished(7, false, 1)", finished(1));
        tools.connectGoogleApiClient();
        assertEquals("NativeOnOperationFinished(7, true, 0)", finished(2));
        tools.addMonitoredRegion("g1", 55.75, 37.62, 200, "d1", "Office", "b1");
        finished(3);
        tools.addMonitoredRegion("g2", 55.70, 37.50, 100, "d2", "alpha", "b1");
        finished(4);
        tools.addMonitoredRegion("g3", 55.80, 37.40, 100, "d3", "Depot", "b2");
        // Successful adds report in a form that differs from the connect report only in the last
        // field.
        assertEquals("NativeOnOperationFinished(7, true, 1)", finished(5));
        assertEquals(Arrays.asList("g1", "g2", "g3"), ShadowLocationClientImpl.monitored());
        // Only the "b1" group is returned, with g2 before g1, which is not the order they were
        // added in.
        assertArrayEquals(new String[] {"g2", "g1"}, ids(tools.getMonitoredRegions("b1")));
        // Three geofences are held, so 97 more make 100 and 98 would exceed it.
        assertTrue(tools.checkRegionsAddingPossibility(97));
        assertFalse(tools.checkRegionsAddingPossibility(98));

        // The crossing makes the fake client start the transition service, which is run by hand
        // below.
        ShadowLocationClientImpl.crossBorder("g1", Geofence.GEOFENCE_TRANSITION_ENTER, new Location("gps"));
        runService(shadowOf(app.getApplication()).getNextStartedService());
        // The notification call follows the border call, so waiting for it covers both.
        Start.runUntil(() -> Engine.called("NativeProcessNotification"));
        Engine.Call crossed = Engine.last("NativeOnGeofenceBorderCrossed");
        assertEquals("g1", ((LocationTools.SimpleGeofence) crossed.arg(1)).getGeofenceID());
        assertEquals(Arrays.asList(7L, 0, "b1"), Arrays.asList(crossed.arg(0), crossed.arg(2), crossed.arg(3)));
        // The message is a string key followed by the region title; the last two flags are as
        // recorded.
        assertEquals("NativeProcessNotification(\"b1\", \"IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION Office\", \"g1\", true, false)",
                Engine.last("NativeProcessNotification").toString());
        // With the activity in front, the engine is told and no system notification is posted.
        assertEquals(0, shadowOf(notifications(app)).size()); // the app is in front

        // A list holding a known id succeeds although "none" is unknown; a list of only unknown
        // ids fails, as shown below.
        tools.removeMonitoredRegion(new String[] {"g1", "none"});
        finished(6);
        tools.clearMonitoredRegions("b1");
        finished(7);
        assertEquals(Arrays.asList("g3"), ShadowLocationClientImpl.monitored());
        tools.removeMonitoredRegion(new String[] {"none"});
        assertEquals("NativeOnOperationFinished(7, false, 1)", finished(8));
        tools.disconnectGoogleApiClient();
        // After disconnecting no regions are returned; reconnecting brings back the stored ones.
        assertNull(tools.getMonitoredRegions("b2"));
        tools.connectGoogleApiClient();
        finished(9);
        assertArrayEquals(new String[] {"g3"}, ids(tools.getMonitoredRegions("b2")));
        // The stored copy of a removed region is gone as well.
        assertNull(LocationTools.getMonitoredRegion(app, "g1")); // removed

        // Play services keep at most 100 geofences and refuse the next.
        for (int i = 0; i < 100; i++) {
            // g3 is still held, so h0 to h98 bring the total to 100 and h99 is refused.
            tools.addMonitoredRegion("h" + i, 55.6, 37.3, 100, "d", "h", "b3");
            finished(10 + i);
        }
        assertEquals("NativeOnOperationFinished(7, false, 1)", Engine.last("NativeOnOperationFinished").toString());
    }

    @Test
    public void crossingWithoutTheActivityPostsTheNotification() throws Exception {
        App app = Start.launch("").get();
        LocationTools tools = new LocationTools(7);
        tools.connectGoogleApiClient();
        finished(1);
        tools.addMonitoredRegion("g1", 55.75, 37.62, 200, "d1", "Office", "b1");
        finished(2);
        ShadowLocationClientImpl.crossBorder("g1", Geofence.GEOFENCE_TRANSITION_EXIT, new Location("gps"));
        // Captured before the process is replaced, so the service later runs with no activity
        // alive.
        Intent sent = shadowOf(app.getApplication()).getNextStartedService();
        Start.newProcess();
        runService(sent);
        NotificationManager manager = notifications(app);
        Start.runUntil(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Without the app, an exit crossing is shown to the user as text built from the region
        // title.
        assertEquals("Left the region Office", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens the app with the group, the region id and the local flag.
        assertEquals(Arrays.asList("b1", "g1", true), Arrays.asList(open.getStringExtra("base"), open.getStringExtra("data"), open.getBooleanExtra("local", false)));
        // The engine is not told here, only the notification is posted.
        assertFalse(Engine.called("NativeOnGeofenceBorderCrossed"));
    }

    @Test
    public void withoutPlayServicesNothingConnects() throws Exception {
        Start.launch("");
        // Set before connecting, so the connect attempt reports failure and checkPlayServices
        // shows an error dialog.
        ShadowGooglePlayServicesUtilLight.availability = ConnectionResult.SERVICE_MISSING;
        new LocationTools(7).connectGoogleApiClient();
        assertEquals("NativeOnOperationFinished(7, false, 0)", finished(1));
        assertFalse(MapImpl.checkPlayServices());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    private static void fix(LocationManager manager, double latitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(37.62);
        location.setTime(time);
        // Elapsed time is set from the same milliseconds, so 6000 ms becomes 6,000,000,000 ns and
        // both clocks agree on the gaps.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(manager).simulateLocation(location);
        // Location callbacks are delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> statusCalls() {
        List<String> calls = Engine.calls();
        // Keeps only status reports, in the order they were recorded.
        calls.removeIf(call -> !call.startsWith("NativeOnProviderStatusChanged"));
        return calls;
    }

    /** Runs the main looper until the engine has heard of n finished operations; returns the last. */
    private static String finished(int n) throws Exception {
        // Waiting on a count rather than on any call lets each operation be matched to its own
        // report.
        Start.runUntil(() -> Engine.find("NativeOnOperationFinished").size() == n);
        return Engine.last("NativeOnOperationFinished").toString();
    }

    private static String[] ids(LocationTools.SimpleGeofence[] geofences) {
        String[] ids = new String[geofences.length];
        for (int i = 0; i < ids.length; i++) ids[i] = geofences[i].getGeofenceID();
        return ids;
    }

    private static void runService(Intent intent) {
        // Creates and starts the transition service with the captured intent, as the system would
        // after a crossing.
        Robolectric.buildService(LocationTools.GeofenceTransitionsIntentService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications(App app) {
        return (NotificationManager) app.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
