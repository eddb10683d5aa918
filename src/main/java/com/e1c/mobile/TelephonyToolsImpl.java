/*
 * Tracks phone calls and incoming SMS for native code and offers static helpers for dialing,
 * sending SMS and writing attachment files. Each instance is tied to a native handle and registers
 * itself on the current activity for outgoing call, phone state and SMS broadcasts. One static
 * list of call records is shared by all instances, and each record keeps the handle of the
 * instance that created it. Broadcasts move a record from state to state, and each change is
 * reported through NativePhoneStateChanged. A single call log observer, shared by all instances,
 * also ends a call once a matching log entry appears. An instance stays active until
 * unregisterReceivers.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.annotation.Keep;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl extends BroadcastReceiver {
    private static native void NativePhoneStateChanged(long hnd, String Number, long time, int state, int type);

    private static native void NativeOnSmsReceive(long hnd, String Number, String Message, long time);

    /**
     * Registered by the first constructor that finds it null; unregistered and cleared only when
     * the last instance unregisters.
     */
    private static CallLogObserver callLogObserver = null;

    /**
     * Each constructed instance is added here, and unregisterReceivers removes it.
     */
    static Vector<TelephonyToolsImpl> instances = new Vector<>();


    static void unregisterAll() {
        // The loop walks backwards because each unregisterReceivers call removes that instance
        // from this vector, which would make a forward index skip entries.
        for (int i = instances.size() - 1; i >= 0; i--)
            instances.get(i).unregisterReceivers();
    }

    //<editor-fold desc="record classes">
    public class CallRecord {
        /**
         * startTime stays fixed at creation and is matched against call log dates; eventTime is
         * updated on each state change and passed to native code.
         */
        public long startTime;
        public long eventTime;
        public int state;
        public int type;
        public String number;
        /**
         * Zero means the record is finished: notifyNative does nothing and isAlive returns false.
         */
        private long nativeHandle = 0;

        public CallRecord(long hnd, String _number, long _time, int _state, int _type) {
            number = _number;
            startTime = _time;
            eventTime = _time;
            state = _state;
            type = _type;
            nativeHandle = hnd;
        }

        public void notifyNative() {
            if (nativeHandle != 0)
                NativePhoneStateChanged(nativeHandle, number, eventTime, state, type);
        }

        /**
         * Reports the current state first; when removing, it drops the record from the shared list
         * and zeroes the handle, so a pending DelayedConnect that runs later does nothing.
         */
        public void finish(boolean bremove) {
            notifyNative();
            if (bremove)
            {
                pendingCalls.remove(this);
                nativeHandle = 0;
            }
        }

        public void scheduleConnect(int delay)
        {
            // Handler() binds to the calling thread's Looper, so this must be called on a Looper
            // thread, such as the one onReceive runs on.
            Handler handler = new Handler();
            handler.postDelayed(new DelayedConnect(this), delay);
        }

        public boolean isAlive()
        {
            return nativeHandle != 0;
        }
    }

    private class DelayedConnect implements Runnable {
        DelayedConnect(CallRecord call) {
            this.call = call;
        }

        @Override
        public void run() {
            // The call may have ended during the delay; such records have a zero handle and are
            // skipped, as are records already in state 1.
            if (call.isAlive())
            {
                if (call.state == 1)
                    return;
                call.state = 1;
                call.notifyNative();
            }
            call = null;
        }

        private CallRecord call;
    }

    public class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler, Context ctx) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only the first pending call with a matching log entry is ended per change. Returning
            // at once also matters because markCallEnded removes that record from the list being
            // iterated.
            for (CallRecord call : pendingCalls) {
                if (queryCallDuration(call.number, call.startTime) != -1) {
                    call.eventTime = new Date().getTime();
                    markCallEnded(call);
                    return;
                }
            }
        }
    }
    //</editor-fold>


    //<editor-fold desc="actual class">
    BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only a successful send continues the chain to the next recipient, using the index
            // carried in the extras. Any other result stops it, and the later numbers receive
            // nothing.
            int resultCode = getResultCode();
            if (resultCode == Activity.RESULT_OK)
                sendSmsPart(intent.getStringArrayExtra("SMS_NUMBERS"), intent.getStringExtra("SMS_TEXT"), intent.getIntExtra("SMS_INDEX", 0));
        }
    };

    long nativeHandle = 0;
    /**
     * Static, so calls stay visible to every instance; records are told apart by their
     * nativeHandle.
     */
    private static ArrayList<CallRecord> pendingCalls = new ArrayList<>();

    //<editor-fold desc="call life cycle detector">
    @Keep
    TelephonyToolsImpl(long hnd) {
        // App.sActivity must be set here, because every registration below goes through it.
        nativeHandle = hnd;

        Activity activity = App.sActivity;

        IntentFilter intentFilter = new IntentFilter("SMS_SENT");
        intentFilter.setPriority(999);
        activity.registerReceiver(smsSentReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intentFilter2.addAction("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter2.addAction("android.intent.action.PHONE_STATE");
        intentFilter2.setPriority(999);
        activity.registerReceiver(this, intentFilter2);

        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(new Handler(), App.sActivity);
            App.sActivity.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        }

        instances.add(this);
    }

    /**
     * Cleaning up the observer first matters: it matches records by this.nativeHandle before the
     * handle is zeroed, and this instance is still in instances at that point. The handle check
     * keeps a second call from unregistering the receivers again.
     */
    @Keep
    void unregisterReceivers() {
        unregisterObserver();
        if (nativeHandle != 0)
        {
            nativeHandle = 0;
            Activity activity = App.sActivity;
            try {
                activity.unregisterReceiver(smsSentReceiver);
            } catch (Exception e) {
// nop
            }
            try {
                activity.unregisterReceiver(this);
            } catch (Exception e) {
// nop
            }
            instances.remove(this);
        }
    }

    void unregisterObserver() {
        // If any other instance remains, only this instance's records are removed, walking
        // backwards so index removal is safe. The shared observer stays registered.
        for (TelephonyToolsImpl other : instances)
            if (other != this) { // the observer and the other instances' calls stay; this one's go
                for (int i = pendingCalls.size() - 1; i >= 0; i--)
                    if (pendingCalls.get(i).nativeHandle == nativeHandle) pendingCalls.remove(i);
                return;
            }
        if (callLogObserver != null)
            App.sActivity.getContentResolver().unregisterContentObserver(callLogObserver);
        // cleared so that the next instance registers an observer again
        callLogObserver = null;
        pendingCalls.clear();
    }

    /**
     * Returns the duration of the newest call log entry for the number, or -1 when there is no
     * entry or its date is too far from origTime. Example: origTime 10000 with a log date of 10300
     * gives a difference of 300 and returns the duration, while a log date of 10500 gives -1.
     */
    public int queryCallDuration(String number, long origTime) {
        String WHERE = "(number=?)";
        if ((Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            WHERE = WHERE + " AND logtype='100'";
        }

        // The LIMIT is appended to the sort order so that only the newest row is read. A null
        // number becomes the string "null".
        Cursor CallCursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION}, WHERE, new String[]{String.valueOf(number)}, CallLog.Calls.DATE + " DESC LIMIT 1");
        int duration = -1;

        if (CallCursor != null) {
            if (CallCursor.moveToFirst()) {
                long time = CallCursor.getLong(CallCursor.getColumnIndex(CallLog.Calls.DATE));
                duration = CallCursor.getInt(CallCursor.getColumnIndex(CallLog.Calls.DURATION));
                if (Math.abs(time - origTime) > 400) // the log entry must be within 0.4 seconds of the call start
                    duration = -1;
            }
            CallCursor.close();
        }
        return duration;
    }

    //</editor-fold>
    //</editor-fold>


    //<editor-fold desc="implementation">
    @Keep
    public static boolean supportTelephony()
    {
        // Returns false when there is no activity or no TelephonyManager, so every static helper
        // that checks it does nothing in those cases.
        if (App.sActivity != null) {
            TelephonyManager mgr = (TelephonyManager) App.sActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null)
                return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return false;
    }

    @Keep
    public static void dialNumber(String number, boolean call)
    {
        if (supportTelephony()) {
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
            // ACTION_DIAL only opens the dialer with the number filled in.
            String action = call ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
            Intent intent = new Intent(action);
            intent.setData(Uri.parse("tel:" + number));
            App.sActivity.startActivity(intent);
        }
    }

    @Keep
    public static void sendMessage(String[] numbers, String text, String[] attachments, boolean doInSystem)
    {
        // Empty text is accepted only on the system path, where another app is opened to send it;
        // a direct send needs text.
        if ((numbers == null) || text == null || (!doInSystem && text.isEmpty()))
            return;
        if (!supportTelephony())
            return;
        boolean hasAttachments = attachments != null && attachments.length != 0;
        if (doInSystem) {
            // Example: {"111","222"} becomes "111;222", with no separator after the last number.
            String sNumbers = "";
            for (int ii = 0; ii < numbers.length; ii++) {
                sNumbers += numbers[ii];
                if (ii != numbers.length - 1) {
                    sNumbers += ";";
                }
            }

            Intent sendIntent = null;
            if (hasAttachments) {
                sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putExtra("address", sNumbers);
                sendIntent.putExtra("sms_body", text);

                ArrayList<Uri> uriList = new ArrayList<>();

                // attachments holds pairs of file path and mime type
                for (int ii = 0; ii < attachments.length / 2; ii++) {
                    // An odd-length array ignores its last entry, because the loop runs length / 2
                    // times. Each readable file overwrites the type, so the intent ends up with
                    // the MIME type of the last readable attachment.
                    String path = attachments[ii * 2];
                    if (path != null) {
                        File attachment = new File(path);
                        if (attachment.exists() && attachment.canRead()) {
                            // a file:// URI may not leave the app (targetSdk 24+), a provider URI may
                            uriList.add(ExFileProvider.toShareableUri(App.sActivity, attachment.getAbsolutePath()));
                            sendIntent.setType(attachments[ii * 2 + 1]);
                        }
                    }
                }
                // The list is still attached when no file was readable, and may then be empty.
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            } else {
                sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sNumbers));
                sendIntent.putExtra("sms_body", text);
            }
            Intent chooserIntent = Intent.createChooser(sendIntent, null);

            try {
                App.sActivity.startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            // A direct send starts with the first number; the rest follow one at a time through
            // the SMS_SENT chain.
            sendSmsPart(numbers, text, 0);
        }
    }

    /**
     * Splits the text into parts and sends them to numbers[_index]. Unless this is the last
     * number, only the final part gets a sent broadcast carrying index + 1, which smsSentReceiver
     * uses to call this method again. Example with three numbers: index 0 queues 1, index 1 queues
     * 2, and index 2 sends with no callback, ending the chain. The chain continues only while some
     * instance has smsSentReceiver registered, and numbers must not be empty.
     */
    public static void sendSmsPart(String[] numbers, String text, int _index) {
        SmsManager mgr = SmsManager.getDefault();
        ArrayList<String> smsParts = mgr.divideMessage(text);
        if (_index != numbers.length - 1) {
            // when the last part is sent, the message goes to the next number
            Intent queuedIntent = new Intent("SMS_SENT");
            queuedIntent.putExtra("SMS_NUMBERS", numbers);
            queuedIntent.putExtra("SMS_TEXT", text);
            queuedIntent.putExtra("SMS_INDEX", _index + 1);
            // FLAG_UPDATE_CURRENT: the PendingIntent of the previous number must not be reused with its old SMS_INDEX
            PendingIntent pendingIntent = PendingIntent.getBroadcast(App.sActivity, 0, queuedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String destinationAddress = numbers[_index];
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            // All parts but the last get null, so the next recipient is started only after the
            // whole message has been sent.
            for (int ii = 0; ii < smsParts.size(); ii++) {
                if (ii == smsParts.size() - 1)
                    sentIntents.add(pendingIntent);
                else
                    sentIntents.add(null);
            }

            mgr.sendMultipartTextMessage(destinationAddress, null, smsParts, sentIntents, null);
        } else {
            String destinationAddress = numbers[_index];
            mgr.sendMultipartTextMessage(destinationAddress, null, smsParts, null, null);
        }
    }

    @Keep
    public static String createFileFromBinaryData(byte[] data, String mimeType) {
        try {
            String dirName = Utils.getExchangeDirectory() + "/attachments/";
            new File(dirName).mkdirs();

            String path = dirName + new Date().getTime();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null && !extension.isEmpty()) {
                path += "." + extension;
            }
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

            return file.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="working with call/sms intents" >
    public void markCallEnded(CallRecord call) {
        // State changes: 0 becomes 3, and its type becomes the missed-call code; 1 becomes 3; 2
        // becomes 4; any other state is kept. The record is then reported and removed.
        if (call.state == 0) {
            call.state = 3;
            call.type = CallLogImpl.toCallTypeCode(CallLog.Calls.MISSED_TYPE);
        } else if (call.state == 1)
            call.state = 3;
        else if (call.state == 2)
            call.state = 4;

        call.finish(true);
    }

    public void markOffHook(CallRecord call, long time) {
        call.eventTime = time;

        // with other calls pending, the connected state is reported after a short delay
        if (pendingCalls.size() > 1)
            call.scheduleConnect(200);
        else {
            if (call.state == 1)
                return;
            call.state = 1;
            call.notifyNative();
        }
    }

    public void onReceive(Context context, Intent intent) {
        long time = new Date().getTime();

        // NEW_OUTGOING_CALL is handled without the supportTelephony check and always adds a record
        // in state 2.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

            String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            CallRecord call = new CallRecord(nativeHandle, number, time, 2, CallLogImpl.toCallTypeCode(CallLog.Calls.OUTGOING_TYPE));
            pendingCalls.add(call);
            call.notifyNative();
        } else if (supportTelephony() && intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

            String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) //incoming
            {
                // Another RINGING broadcast for a number that is already pending is ignored;
                // TextUtils.equals also treats two null numbers as equal.
                for (CallRecord call : pendingCalls)
                    if (TextUtils.equals(call.number, phoneNumber))
                        return;
                CallRecord call = new CallRecord(nativeHandle, phoneNumber, time, 0, CallLogImpl.toCallTypeCode(CallLog.Calls.INCOMING_TYPE));
                pendingCalls.add(call);
                call.notifyNative();

            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                if (phoneNumber == null || phoneNumber.isEmpty()) // no number: take the first call in state 0
                {
                    for (CallRecord call : pendingCalls) {
                        if (call.state == 0) {
                            markOffHook(call, time);
                            return;
                        }
                    }
                } else {
                    // Only records in state 0 are matched here, so an outgoing call (state 2)
                    // never moves to state 1 and ends in state 4.
                    for (CallRecord call : pendingCalls) {
                        if (phoneNumber.equals(call.number) && call.state == 0) {
                            markOffHook(call, time);
                            return;
                        }
                    }
                }

            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) //call finished
            {
                // IDLE without a number changes nothing here; in that case only the call log
                // observer can end the call.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    for (CallRecord call : pendingCalls) {
                        if (phoneNumber.equals(call.number)) {
                            call.eventTime = time;
                            markCallEnded(call);
                            return;
                        }
                    }
                }
            }
        } else if (supportTelephony() && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A long SMS arrives as several PDUs; their bodies are joined in order, and the
                // sender is taken from the first one.
                Object[] pdus = (Object[]) bundle.get("pdus");

                if (pdus.length == 0)
                    return;

                SmsMessage[] messages = new SmsMessage[pdus.length];

                StringBuilder text = new StringBuilder();
                for (int ii = 0; ii < pdus.length; ii++) {
                    messages[ii] = SmsMessage.createFromPdu((byte[]) pdus[ii]);
                    text.append(messages[ii].getMessageBody());
                }

                String number = messages[0].getOriginatingAddress();
                String message = text.toString();


                // After unregisterReceivers the handle is zero, so the message is dropped.
                if (nativeHandle != 0)
                    NativeOnSmsReceive(nativeHandle, number, message, time);
            }
        }
    }

    //</editor-fold>
}
