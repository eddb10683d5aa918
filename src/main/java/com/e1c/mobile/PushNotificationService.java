/*
 * Turns incoming GCM push messages and app-scheduled local notifications into system notifications
 * or calls into native code. Push bundles arrive through onMessageReceived and
 * handlePushNotification, and local-notification extras through handleIntentNotification; both are
 * read under the keys text, base, title, data, sound and badge, and text is required. When
 * App.sActivity exists and is started, a due notification reaches native code through
 * NativeProcessNotification with no system notification. Otherwise showNotification posts one
 * whose tap opens App, and some routes copy the payload plus a local flag into that intent, in the
 * keys that processNotificationFromIntent and storeNotificationFromIntent read. Local
 * notifications share the "notifications" preferences file with getDeviceID: addLocalNotification
 * bumps a lastid counter, and cancelLocalNotifications walks request codes 0 to lastid.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

public class PushNotificationService extends GcmListenerService {

    /**
     * Seeded anew for each call, so two calls within the same millisecond differ too. Callers
     * use the result as both notification id and PendingIntent request code.
     */
    public static int randomId() {
        Random generator	= new Random();
        // nextFloat lies in [0, 1), so the product stays below Integer.MAX_VALUE and the +1 keeps
        // the result at least 1; a draw of 0.0f gives 1.
        return (int) (generator.nextFloat() * Integer.MAX_VALUE) + 1;
    }

    /**
     * Builds and posts one notification under notificationId, so a later call with the same id
     * replaces it. text is used as the collapsed content, the expanded big-text body and the
     * ticker, and a null title leaves the title unset. pendingIntent runs on tap and pendingDelete
     * on dismissal, each only if non-null. On Android O and later it is posted to a fixed channel
     * that is created on first use.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification
        (
            Context appContext,
            String text,
            String title,
            String sound,
            int badge,
            PendingIntent pendingIntent,
            PendingIntent pendingDelete,
            int notificationId
        ) {
        NotificationManager mNotifyMgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(appContext);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        // Optional per-app icons are looked up by resource name. getIdentifier returns 0 when the
        // drawable does not exist; in that case no large icon is set, and the small icon falls
        // back to R.drawable.icon.
        int largeIconID = appContext.getResources().getIdentifier("pushlargeicon", "drawable", appContext.getPackageName());
        if(largeIconID != 0)
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), largeIconID));

        int smallIconID = appContext.getResources().getIdentifier("pushsmallicon", "drawable", appContext.getPackageName());
        if(smallIconID != 0)
            mBuilder.setSmallIcon(smallIconID);
        else
            mBuilder.setSmallIcon(R.drawable.icon);

        if(title != null) {
            bigTextStyle.setBigContentTitle(title);
            mBuilder.setContentTitle(title);
        }
        bigTextStyle.bigText(text);

        mBuilder.setContentText(text);

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }
        if(pendingDelete != null) {
            mBuilder.setDeleteIntent(pendingDelete);
        }

        // Lights and vibration are always on. A sound named "default" switches to DEFAULT_ALL,
        // which adds the system sound, because setDefaults replaces the earlier flags instead of
        // adding to them.
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        mBuilder.setDefaults(defaults);

        if (sound != null && !sound.isEmpty()) {
            if (sound.compareTo("default") == 0)
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            else {
                Uri uri = Uri.parse("content://" + appContext.getPackageName() + ".soundasset/sounds/" + sound);
                mBuilder.setSound(uri);
            }
        }

        // A zero or negative badge leaves the number unset.
        if(badge > 0)
            mBuilder.setNumber(badge);

        mBuilder.setStyle(bigTextStyle);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is looked up first, so it is created only once under this id. Once a
            // channel exists its importance is under user control, so changing the value below
            // does not affect installs that already have the channel.
            String NOTIFICATION_CHANNEL_ID = "1c_mobile_channel_01";

            NotificationChannel notificationChannel = mNotifyMgr.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "1C Notifications", NotificationManager.IMPORTANCE_HIGH);
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Channels do not exist before O, so from Jelly Bean on, high priority is set on the
            // notification itself; older releases get neither.
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        assert(mNotifyMgr != null);

        // notificationId allows you to update the notification later on.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Every GCM message is logged with its full bundle, then handled like any other push
        // bundle.
        Utils.logInfo(this + ".onMessageReceived() data = " + data);
        handlePushNotification(this, data);
    }
    /**
     * Обработка push-уведомления.
     * @param intent - данные push-уведомления.
     */
    public static void storeNotificationFromIntent(Intent intent){

        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if(bundle != null && !bundle.isEmpty()) {
            String text = bundle.getString("text");
            if(text == null || text.isEmpty())
                return;
            String base = bundle.getString("base", "");
            String data = bundle.getString("data", "");
            // The local key must be present, since getBoolean alone would return false for a
            // missing key; an intent without it stores nothing. base and data default to empty
            // strings.
            if(bundle.get("local") != null){
                boolean local = bundle.getBoolean("local");
                NativeStoreNotification(base, text, data, local);
            }
        }

    }

    /**
     * Does the same extraction as storeNotificationFromIntent, but hands the notification to
     * NativeProcessNotification with appMinimized set to true. An empty bundle is not rejected up
     * front, but it still returns once text is found missing.
     */
    public static void processNotificationFromIntent(Intent intent){
        if(intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            return;

        String text = bundle.getString("text");
        if(text == null || text.isEmpty())
            return;

        String base = bundle.getString("base", "");
        String data = bundle.getString("data", "");

        if(bundle.get("local") != null){
            boolean local = bundle.getBoolean("local");
            NativeProcessNotification(base, text, data, local, true);
        }
    }

    /**
     * Reads a push bundle and picks a route based on three things: whether App.sActivity exists,
     * whether it is started, and whether data marks a conversation message. bundle must be
     * non-null, and a missing or empty text drops the message. title defaults to the app name, and
     * base and data default to empty strings.
     */
    public static void handlePushNotification(Context context, Bundle bundle)
    {
        /*
         * Текст push-уведомления
         */
        String text = bundle.getString("text");
        if(text == null || text.isEmpty())
            return;
        /*
         * Имя информационной базы
         */
        String base = bundle.getString("base", "");

        /*
         * Заголовок push-уведомления
         */
        String title = bundle.getString("title", context.getResources().getString(R.string.app_name));

        /*
         * Строка данных(json) в которой может содержаться дополнительная информация о событии, породившем
         * push-уведомление или произвольные данные. Например, если код вашей программы использует несколько
         * типов информационных баз, то тип информационной базы, в процессе обработки push-уведомления, можно
         * извлекать из этого значения.
         */
        String data = bundle.getString("data", "");

        String sound = bundle.getString("sound");

        /*
         * Этот параметр задает значение счетчика на значке приложения.
         * Например,
         * "badge":3
         */
        String badgeText = bundle.getString("badge");
        // badge arrives as a string. A missing or non-numeric value such as "3a" becomes 0, which
        // showNotification then ignores.
        int badge = 0;
        try {
            if(badgeText != null) badge = Integer.parseInt(badgeText);
        } catch (NumberFormatException e) { badge = 0; }

        // One id serves as both the notification id and the PendingIntent request code, so
        // separate pushes neither replace each other's notification nor share a tap intent.
        int runId = randomId();

        if(App.sActivity != null) {
            // started is read as foreground state: false means the activity exists but is not
            // currently started.
            boolean appMinimized = !App.sActivity.started;
            
            // data counts as a conversation message when it is longer than 54 characters and
            // characters 2 through 15 spell conversationId, as in data beginning
            // {"conversationId":. substring(2, 16) is 14 characters, exactly the length of that
            // word, and the length test keeps the substring in range.
            boolean isECSNotification = data.length() > 54 && data.substring(2, 16).equals("conversationId");
            if (!isECSNotification) {
                // Ordinary pushes always reach native code first. A system notification is added
                // only when the activity is not started, and its tap intent carries no extras
                // because the data has already been handed over.
                NativeProcessNotification(base, text, data, false, appMinimized);
                if (appMinimized) {
                    Intent intent = new Intent(context, App.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, runId, intent, 0);

                    showNotification(context, text, title, sound, badge, pendingIntent, null, runId);
                }
            }
            else if(appMinimized) {
                // A conversation push while minimized is not passed to native code here. Instead,
                // the tap intent carries the payload with local=false and runid, in the keys
                // processNotificationFromIntent and storeNotificationFromIntent read.
                Utils.logInfo("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                Intent intent = new Intent(context, App.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("text", text);
                intent.putExtra("base", base);
                intent.putExtra("data", data);
                intent.putExtra("local", false);
                intent.putExtra("runid", runId);
                PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, runId, intent, 0);
                showNotification(context, text, title, sound, badge, pendingIntent, null, runId);
            } else {
                // With the activity started, a conversation push goes straight to native code and
                // no system notification is shown.
                NativeProcessNotification(base, text, data, false, false);
            }
        }
        else {
            // Without an activity, native code is not called at all. The whole payload rides in
            // the tap intent's extras, with local=false and runid.
            Intent intent = new Intent(context, App.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("text", text);
            intent.putExtra("base", base);
            intent.putExtra("data", data);
            intent.putExtra("local", false);
            intent.putExtra("runid", runId);

            PendingIntent pendingIntent =
                PendingIntent.getActivity(context, runId, intent, 0);
            showNotification(context, text, title, sound, badge, pendingIntent, null, runId);
        }
    }

    /**
     * Handles a local notification whose extras use the layout addLocalNotification writes, so
     * badge is read as an int instead of parsed from a string. Routing matches ordinary pushes in
     * handlePushNotification, except that local is passed as true and there is no
     * conversation-message case. _intent must be non-null; no extras or an empty text drops it.
     */
    public static void handleIntentNotification(Context context, Intent _intent){
        Bundle bundle = _intent.getExtras();
        if(bundle == null || bundle.isEmpty()){
            return;
        }

        /*
         * Текст push-уведомления
         */
        String text = bundle.getString("text");
        if(text ==null || text.isEmpty())
            return;

        /*
         * Имя информационной базы
         */
        String base = bundle.getString("base", "");

        /*
         * Заголовок push-уведомления
         */
        String title = bundle.getString("title", context.getResources().getString(R.string.app_name));

        /*
         * Строка данных(json) в которой может содержаться дополнительная информация о событии, породившем
         * push-уведомление или произвольные данные. Например, если код вашей программы использует несколько
         * типов информационных баз, то тип информационной базы, в процессе обработки push-уведомления, можно
         * извлекать из этого значения.
         */
        String data = bundle.getString("data", "");

        String sound = bundle.getString("sound");

        /*
         * Этот параметр задает значение счетчика на значке приложения.
         * Например,
         * "badge":3
         */
        int badge = bundle.getInt("badge", 0);

        int runId = randomId();

        if(App.sActivity != null){
            boolean appMinimized = !App.sActivity.started;

            NativeProcessNotification(base,text,data, true, appMinimized);
            if(appMinimized){
                Intent intent = new Intent(context, App.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, runId, intent, 0);

                showNotification(context, text, title, sound, badge, pendingIntent, null, runId);

            }
        } else {
            // Without an activity, the payload travels in the tap intent's extras with local set
            // to true; no runid extra is added on this route.
            Intent intent = new Intent(context, App.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("text",text);
            intent.putExtra("base", base);
            intent.putExtra("data", data);
            intent.putExtra("local", true);

            PendingIntent pendingIntent =
                PendingIntent.getActivity(context, runId, intent, 0);
            showNotification(context, text, title, sound, badge, pendingIntent, null, runId);
        }

    }

    /**
     * Registers with GCM for senderId, returns the registration id and caches it under deviceid in
     * the notifications preferences. If registration throws IOException, the last cached id is
     * returned, or an empty string if none was ever cached. A null context, an empty senderId, or
     * Google Play services not reporting SUCCESS all return an empty string without touching the
     * cache. gcm.register is a blocking network call.
     */
    @Keep
    @SuppressLint("ApplySharedPref")
    public static String getDeviceID(Context  context, String senderId) {
        String result = "";
        if(context == null || senderId.isEmpty())
            return result;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);

            try {
                result = gcm.register(senderId);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("deviceid", result);
                // commit writes synchronously, so the cached id is stored before the method
                // returns; the lint warning that prefers apply is suppressed for this.
                editor.commit();
            }
            catch (IOException e) {

                result = prefs.getString("deviceid", "");
            }
        }

        return result;
    }

    /**
     * Schedules a local notification for time, in epoch milliseconds as compared with Calendar's
     * current time, or delivers it at once if time is not in the future. period is in seconds and
     * makes the alarm repeat when positive; for example, period 3600 repeats every 3600000 ms. An
     * empty text or base ends the call early. Every accepted call, scheduled or immediate,
     * increments lastid.
     */
    @Keep
    @SuppressLint("ApplySharedPref")
    public static void addLocalNotification(Context context, String text, String title, String data, String base, long time, long period, String sound, int badge)
    {
        if(context == null)
            return;
        if(text == null || text.isEmpty() || base == null || base.isEmpty())
            return;

        int randId = PushNotificationService.randomId();

        long currentTime = Calendar.getInstance().getTimeInMillis();

        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // lastid is a running count used as the broadcast request code. getBroadcast returns the
        // existing PendingIntent for an equal intent with the same code, so a fresh code keeps
        // each alarm from overwriting the previous one. The counter is committed before scheduling
        // so that cancelLocalNotifications can reach this code.
        int lastId = prefs.getInt("lastid", 0);
        SharedPreferences.Editor editor = prefs.edit();
        lastId++;
        editor.putInt("lastid", lastId);
        editor.commit();

        if(time > currentTime) {
            // The extras mirror what handleIntentNotification reads. data and title are added only
            // when non-empty, so that otherwise its defaults apply: empty data and the app name as
            // title.
            Intent myIntent = new Intent(context, LocalNotificationReceiver.class);

            myIntent.putExtra("text", text);
            myIntent.putExtra("base", base);

            if(data != null && !data.isEmpty())
                myIntent.putExtra("data", data);
            if(title != null && !title.isEmpty())
                myIntent.putExtra("title", title);
            myIntent.putExtra("sound", sound);
            myIntent.putExtra("badge", badge);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lastId, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            assert(alarmManager != null);
            // RTC_WAKEUP fires at wall-clock time and wakes the device. Every repetition delivers
            // the same PendingIntent, and so the same extras.
            if (period > 0)
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, period * 1000, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            // A past or current time is delivered at once. If the activity is started, it goes
            // straight to native code; otherwise it becomes a system notification whose id is
            // randId while its request code is lastId.
            if(App.sActivity != null && App.sActivity.started) {
                NativeProcessNotification(base, text, data, true, false);
            } else {
                Intent intent = new Intent(context, App.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("local", true);
                intent.putExtra("text", text);
                intent.putExtra("base", base);
                if (data != null && !data.isEmpty())
                    intent.putExtra("data", data);
                if (title != null && !title.isEmpty())
                    intent.putExtra("title", title);
                intent.putExtra("sound", sound);
                intent.putExtra("badge", badge);

                PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, lastId, intent, 0);
                showNotification(context, text, title, sound, badge, pendingIntent, null, randId);
            }
        }
    }

    /**
     * Cancels every alarm addLocalNotification may have scheduled by rebuilding the broadcast
     * PendingIntent for each request code from 0 up to the stored lastid. A bare intent for
     * LocalNotificationReceiver matches the scheduled ones because intent equality ignores extras.
     * lastid is removed first, so the next addLocalNotification starts again at 1. Notifications
     * already posted are left in place.
     */
    @Keep
    @SuppressLint("ApplySharedPref")
    public static void cancelLocalNotifications(Context context)
    {
        if(context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int lastId = prefs.getInt("lastid", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("lastid");
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert(alarmManager != null);

        Intent myIntent = new Intent(context, LocalNotificationReceiver.class);

        for(int i = 0; i <= lastId; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, myIntent, 0);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Implemented in native code. NativeProcessNotification receives a notification, with local
     * separating scheduled notifications from pushed ones and appMinimized telling whether the
     * activity was not started. NativeStoreNotification receives the same fields without
     * appMinimized.
     */
    public static native void NativeProcessNotification(String base, String text, String data, boolean local, boolean appMinimized);
    public static native void NativeStoreNotification(String base, String text, String data, boolean local);
    public static native void NativeFake();
}
