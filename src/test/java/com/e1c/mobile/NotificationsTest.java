/*
 * Checks how push and local notifications reach the engine under Robolectric, using the engine's
 * recorded calls and the shadow notification and alarm managers. A push delivered while the
 * activity is in front goes straight to NativeProcessNotification. Once the activity is stopped,
 * the push is posted as a notification instead, and tapping it hands it back to the engine. If the
 * tap starts a fresh process, the engine gets NativeStoreNotification. Local notifications go
 * through AlarmManager when they are due later and are handled at once when due now.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** Delivers a push as the push client does: it starts the service with the message's extras. */
    static void deliver(String text, String base, String data, String title, String badge) {
        // The "from" extra is the same sender id that the test passes to getDeviceID.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "4711")
                .putExtra("text", text).putExtra("base", base).putExtra("data", data)
                .putExtra("title", title).putExtra("badge", badge);
        // startCommand runs the service's start handling synchronously, so the engine call or the
        // posted notification already exists when deliver returns.
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
    }

    static Notification lastNotification(App app) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Takes the first notification the shadow manager recorded; this throws if nothing was
        // posted.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushReachesTheEngineInFrontAndComesBackFromTheNotificationBehind() throws Exception {
        ActivityController<App> controller = Start.launch("");
        App app = controller.get();
        String token = PushNotificationService.getDeviceID(app, "4711");
        // The device id is prefixed with the sender id and a colon, and is also saved under
        // "deviceid" in the "notifications" preferences.
        assertTrue(token.startsWith("4711:"));
        assertEquals(token, app.getSharedPreferences("notifications", 0).getString("deviceid", null));

        deliver("Hello", "db", "{}", "News", "2");
        // As the other test shows, the fourth flag is true only for local notifications, and the
        // fifth is true only when the notification came from a tap.
        assertEquals("NativeProcessNotification(\"db\", \"Hello\", \"{}\", false, false)",
                Engine.last("NativeProcessNotification").toString());

        controller.pause().stop();
        String conversation = "{\"conversationId\":\"0123456789abcdef0123456789abcdef01\"}";
        Engine.clear();
        deliver("Call", "db", conversation, "Chat", "3");
        assertTrue(Engine.calls().isEmpty());
        Notification notification = lastNotification(app);
        assertEquals("Chat", shadowOf(notification).getContentTitle());
        assertEquals("Call", shadowOf(notification).getContentText());
        // The badge extra "3" becomes the notification's number.
        assertEquals(3, notification.number);

        // The saved intent of the content PendingIntent is what a tap would send; newIntent
        // delivers it to the existing activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals("NativeProcessNotification(\"db\", \"Call\", \"" + conversation + "\", false, true)",
                Engine.last("NativeProcessNotification").toString());

        Start.newProcess();
        Robolectric.buildActivity(App.class, tap).setup();
        // Startup in the new process is asynchronous, so the test waits until the engine has seen
        // the store call before reading it.
        Start.runUntil(() -> Engine.called("NativeStoreNotification"));
        assertEquals("NativeStoreNotification(\"db\", \"Call\", \"" + conversation + "\", false)",
                Engine.last("NativeStoreNotification").toString());
    }

    @Test
    public void localNotificationsAreScheduledFiredShownAndCancelled() throws Exception {
        ActivityController<App> controller = Start.launch("");
        App app = controller.get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long at = System.currentTimeMillis() + 60000;
        PushNotificationService.addLocalNotification(app, "Wake", "Title", "d", "db", at, 3600, null, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // The repeat interval is given in seconds, so 3600 becomes 3600000 ms on the alarm.
        assertEquals(3600000, alarm.interval);
        alarms.fireAlarm(alarm);
        // The fired alarm's work runs on the main looper, so the looper must idle before the
        // engine call exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NativeProcessNotification(\"db\", \"Wake\", \"d\", true, false)",
                Engine.last("NativeProcessNotification").toString());

        PushNotificationService.addLocalNotification(app, "Once", "", "", "db", at + 1000, 0, null, 0);
        assertEquals(at + 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // An interval of 0 gives an alarm that does not repeat.
        assertEquals(0, alarms.peekNextScheduledAlarm().interval);
        PushNotificationService.cancelLocalNotifications(app);
        // Cancelling removes every scheduled alarm, not only the most recent one.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A time of 0 with the activity in front skips AlarmManager and reaches the engine
        // directly.
        PushNotificationService.addLocalNotification(app, "Now", "", "", "db", 0, 0, null, 0);
        assertEquals("NativeProcessNotification(\"db\", \"Now\", \"\", true, false)",
                Engine.last("NativeProcessNotification").toString());

        controller.pause().stop();
        PushNotificationService.addLocalNotification(app, "Later", "Title", "", "db", 0, 0, "silence", 0);
        Notification notification = lastNotification(app);
        assertEquals("Later", shadowOf(notification).getContentText());
        assertEquals(Uri.parse("content://com.e1c.mobile.soundasset/sounds/silence"), notification.sound);
        try (AssetFileDescriptor sound = app.getContentResolver().openAssetFileDescriptor(notification.sound, "r")) {
            assertEquals(1040, sound.getLength());
        }
        controller.destroy(); // no activity left: a notice due now is shown
        PushNotificationService.addLocalNotification(app, "Gone", "", "", "db", 0, 0, null, 0);
        // Two notifications are now posted: "Later" and "Gone".
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
