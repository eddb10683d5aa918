/*
 * Tests the activity shell against the recording fake engine: start-up and the lifecycle calls, a
 * second activity instance taking over, orientation reports from the accelerometer, and runtime
 * permission requests. calls() turns the engine's recorded calls of one name into strings such as
 * "NativeOnPermission(7, true)". idle() runs the main looper's queued work; it is needed after
 * dialog clicks and settings changes before their effects can be checked. Every test launches the
 * app through Start.launch before calling App's static methods.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * Keeps the recorded order, so a test can compare the whole sequence of calls with one list.
     */
    static List<String> calls(String name) {
        List<String> list = new ArrayList<String>();
        for (Engine.Call call : Engine.find(name)) list.add(call.toString());
        return list;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheLogoThenTheEngineFollowsTheLifecycle() throws Exception {
        ActivityController<App> controller = Start.launch("");
        App app = controller.get();
        Thread main = Looper.getMainLooper().getThread();
        // Loading the libraries runs off the main thread, while app init runs on it.
        assertNotSame(main, Engine.last("NativeLoadLibs").thread);
        assertSame(main, Engine.last("NativeAppInit").thread);
        // the splash, now under the engine's form, shows the placeholder logo
        UIView splash = (UIView) app.contentView.getChildAt(0);
        assertEquals(270, splash.contentImage.bitmapWidth);
        assertEquals(480, splash.contentImage.bitmapHeight);

        // Clearing drops the start-up calls, so the list below holds only what the following steps
        // caused.
        Engine.clear();
        controller.pause().stop();
        controller.start().resume();
        app.onBackPressed();
        app.onLowMemory();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale("ru", "RU"));
        controller.configurationChange(config);
        // Pause and stop together give one NativeApplicationStateChanged(false), and start and
        // resume give one with true. The back press, low memory and locale change each add one
        // call, in that order.
        assertEquals(Arrays.asList("NativeApplicationStateChanged(false)", "NativeApplicationStateChanged(true)",
                "NativeOnBack()", "NativeOnLowMemory()", "NativeOnLocaleChanged()"), Engine.calls());
    }

    @Test
    public void secondInstanceTakesOverAndExitEndsTheEngine() throws Exception {
        ActivityController<App> old = Start.launch("");
        App first = old.get();
        List<String> heard = new ArrayList<String>();
        // The listener records only stop and destroy, which lets the test tell which instance's
        // lifecycle reached it.
        first.addLifecycleListener(new App.LifecycleListener() {
            public void onPause() {}
            public void onResume() {}
            public void onStop() { heard.add("stop"); }
            public void onStart() {}
            public void onDestroy() { heard.add("destroy"); }
            public void onOrientationChange() {}
        });
        // Robolectric builds the second instance. It becomes sActivity, shares the first one's
        // content view, and has its root view under its own window, while the first instance is
        // set finishing.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        App second = controller.get();
        assertSame(second, App.sActivity);
        assertSame(first.contentView, second.contentView);
        assertSame(second.getWindow().getDecorView(), second.rootView.getRootView());
        assertTrue(first.isFinishing());
        // the listeners go with the data: the old instance's destroy misses them, the new one's stop reaches them
        old.pause().stop().destroy();
        controller.pause().stop();
        // Only the second instance's stop reached the listener, as "stop"; the destroy of the old
        // instance did not.
        assertEquals(Arrays.asList("stop"), heard);

        Engine.clear();
        // Exit runs on a thread other than the main one and is joined. The main looper then runs
        // until the second instance finishes.
        Thread engine = new Thread(App::exit);
        engine.start();
        engine.join();
        Start.runUntil(second::isFinishing);
        // The engine is terminated before its libraries are unloaded.
        assertEquals(Arrays.asList("NativeAppTerm()", "NativeUnLoadLibs()"), Engine.calls());
    }

    @Test
    public void orientationFollowsTheSensorOnlyWhileAutoRotateIsOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the launch so that the app finds it when it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        App app = Start.launch("").get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, App.getDeviceOrientation());
        App.setInterfaceOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, app.getRequestedOrientation());

        // auto-rotate is off: turning the device to landscape reports nothing
        for (int i = 0; i < 2; i++) {
            // Two landscape readings 600 ms apart, y 0 and then 0.2, while the auto-rotate setting
            // is still off.
            tilt(sensors, accelerometer, 0.2f * i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertFalse(Engine.called("NativeOnOrientationChanged"));

        // Turning the setting on and idling lets the app see the change before the next readings.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        idle();
        tilt(sensors, accelerometer, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tilt(sensors, accelerometer, 0.2f);
        // Only 300 ms of steady landscape readings have passed, so nothing is reported yet.
        assertFalse(Engine.called("NativeOnOrientationChanged")); // not settled yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tilt(sensors, accelerometer, 0.4f);
        // After a further 300 ms and a third reading the change is reported once. The argument 0
        // equals ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, the value getDeviceOrientation then
        // returns.
        assertEquals(Arrays.asList("NativeOnOrientationChanged(0)"), calls("NativeOnOrientationChanged"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, App.getDeviceOrientation());
    }

    /** Gravity along the device's x axis (about 270 degrees), y nudged as a hand does. */
    static void tilt(SensorManager sensors, Sensor accelerometer, float y) {
        // Gravity of 9.8 on x with a small y makes the reading lie along the device's x axis.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, y, 0f}).build());
    }

    @Test
    public void permissionRequestsAnswerTheEngine() throws Exception {
        App app = Start.launch("").get();
        // Without the permission the request answers false and asks the system. The engine's id 7
        // is not the request code: the camera request uses 12345, contacts 12348 and microphone
        // 12346.
        assertFalse(App.requestCameraPermission(7));
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(12345, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        answer(app, PackageManager.PERMISSION_GRANTED);

        assertFalse(App.requestContactsPermission(8));
        request = shadowOf(app).getLastRequestedPermission();
        assertEquals(12348, request.requestCode);
        // One denied result among the three is enough for the engine to hear 8 with false.
        answer(app, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // An already granted permission answers true at once, and 9 never reaches
        // NativeOnPermission.
        assertTrue(App.requestCameraPermission(9));

        // the rationale first: Deny answers at once, Allow asks the system
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertFalse(App.requestMicrophonePermission(10));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("IDS_PERMISSION_TITLE", shadowOf(dialog).getTitle().toString());
        assertEquals("IDS_PERMISSION_REQUEST_MICROPHONE", shadowOf(dialog).getMessage().toString());
        // Deny gives 10 with false and asks the system for nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A new request shows the rationale dialog again; Allow then asks the system with code
        // 12346, and granting gives 11 with true.
        assertFalse(App.requestMicrophonePermission(11));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        request = shadowOf(app).getLastRequestedPermission();
        assertEquals(12346, request.requestCode);
        answer(app, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList("NativeOnPermission(7, true)", "NativeOnPermission(8, false)",
                "NativeOnPermission(10, false)", "NativeOnPermission(11, true)"), calls("NativeOnPermission"));
    }

    /** The system's permission screen answers; Android hands its result back to the activity. */
    static void answer(App app, int... results) {
        // Takes the intent the app started for a result and sends back its own permission names
        // with the given results, one per name in order.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent screen = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(names, screen.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
