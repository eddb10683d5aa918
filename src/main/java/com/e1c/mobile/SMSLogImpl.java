package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl {
    /**
     * Provider URIs for the SMS and MMS tables, shared by the query methods below.
     */
    public static class Uris {
        private static final Uri smsUri = Uri.parse("content://sms?simple=true");
        private static final Uri mmsUri = Uri.parse("content://mms");
    }

    /**
     * Queries SMS using where verbatim as the selection, with no selection arguments, sorted
     * newest first by date, and reports each row. The loop is bounded by getCount after
     * moveToFirst, so a null cursor or an empty result reports nothing.
     */
    @Keep
    public static void doFindQuery(String where, long address) {
        String[] projection = new String[]{"address", "date", "date_sent", "body", "type", "read"};
        Cursor cursor = App.sActivity.getContentResolver().query(Uris.smsUri,
                projection,
                where,
                null,
                "date DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String number = cursor.getString(cursor.getColumnIndex("address"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
                    String text = cursor.getString(cursor.getColumnIndex("body"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // The native side takes isUnread, and the provider's read column is 1 once read.
                    int readStatus = 1 - cursor.getInt(cursor.getColumnIndex("read"));
                    // On Samsung devices the date and date_sent values are passed to native code
                    // in swapped order; on other devices they keep the provider's order.
                    if (isSamsung()) {
                        addRecordToResult(address, number, dateSent, date, text, toInternalSmsType(type), readStatus);

                    } else {
                        addRecordToResult(address, number, date, dateSent, text, toInternalSmsType(type), readStatus);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Matches only manufacturer strings containing samsung in all lowercase or with a capital S;
     * other casings such as SAMSUNG do not match.
     */
    @Keep
    public static boolean isSamsung() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer.contains("samsung") || manufacturer.contains("Samsung");
    }

    // Добавление записи о СМС в результат
    private static native void addRecordToResult(long address, String sender, long date, long date_sent, String body, int messageType, int isUnread);

    // Добавление записи о MMS в результат
    private static native void addMMSRecord(long address, String messageId, String[] addresses, long date, long date_sent, String text, int messageType, int isUnread);

    // Добавление вложения в MMS
    private static native void addMMSAttachment(long address, String ct, byte[] data);

    /**
     * Найти все сообщения MMS.
     *
     * @param address - адрес для сохранения результата.
     */
    @Keep
    public static void findAllMMS(long address) {
        String[] projection = new String[]{"_id", "date", "date_sent", "msg_box", "read"};
        Cursor cursor = App.sActivity.getContentResolver().query(Uris.mmsUri, projection, null, null, "date DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Each MMS row costs two further queries before it is reported: one for its
                // addresses and one for its text parts.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String mms_id = cursor.getString(cursor.getColumnIndex("_id"));
                    String[] addresses = getMmsAddresses(mms_id);

                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));

                    String text = getMmsText(mms_id);
                    // msg_box is mapped with the SMS type table, so any box value outside that
                    // table becomes 0, the same as inbox.
                    int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
                    // isUnread, as for SMS.
                    int readStatus = 1 - cursor.getInt(cursor.getColumnIndex("read"));

                    addMMSRecord(address, mms_id, addresses, date, dateSent, text, toInternalSmsType(type), readStatus);
                    cursor.moveToNext();
                }

            }
            cursor.close();
        }
    }

    /**
     * Returns one entry per row of the message's addr table, in provider order, covering every
     * address row stored for it. Returns null if the query yields no cursor, and an empty array if
     * there are no rows.
     */
    private static String[] getMmsAddresses(String mms_id) {
        String where = new String("msg_id=" + mms_id);
        String[] addresses = null;
        Uri message = Uri.parse(String.format("content://mms/%s/addr", mms_id));
        ContentResolver cr = App.sActivity.getContentResolver();
        Cursor cursor = cr.query(message, null, where, null, null);
        if (cursor != null) {
            addresses = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    addresses[i] = cursor.getString(cursor.getColumnIndex("address"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return addresses;
    }

    /**
     * Выборка частей(part) сообщения MMS типа text/plain
     */
    private static String getMmsText(String mms_id) {
        String selectionPart = "mid=" + mms_id;
        Uri ur = Uri.parse("content://mms/part");
        Cursor cursor = App.sActivity.getContentResolver().query(ur, null, selectionPart, null, null);
        String text = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String partId = cursor.getString(cursor.getColumnIndex("_id"));
                    String type = cursor.getString(cursor.getColumnIndex("ct"));
                    // Only text/plain parts count, and they are joined with no separator, so parts
                    // "Hi" and "there" give "Hithere". A part with a _data file is read through
                    // its part URI; otherwise its inline text column is used.
                    if ("text/plain".equals(type)) {
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        String body = "";
                        if (data != null) {
                            body = readMmsPartText(partId);
                        } else {
                            body = cursor.getString(cursor.getColumnIndex("text"));
                        }
                        if (body != null) text += body;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return text;
    }

    /**
     * Lines are joined with "\n", whatever line break the part used. On IOException, whatever was
     * read so far is returned.
     */
    private static String readMmsPartText(String partId) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        Uri uri = Uri.parse("content://mms/part/" + partId);
        try {
            is = App.sActivity.getContentResolver().openInputStream(uri);
            if (is != null) {
                // The stream is decoded as UTF-8 whatever charset the part declares. For example,
                // a part holding a, CRLF, b, LF comes back as a, LF, b, because the final line
                // break is dropped.
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                    if (line != null) sb.append('\n');
                }
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reports each part of the MMS whose content type is not text/plain and that has a _data file,
     * passing its type and raw bytes to addMMSAttachment; parts without _data are skipped.
     * messageId is matched against the part table's mid column, the same MMS _id that findAllMMS
     * reports. The bytes passed on are whatever readMmsPartBytes returns.
     */
    @Keep
    private static void loadAttachments(String messageId, long address) {
        String selectionPart = "mid=" + messageId;
        Uri ur = Uri.parse("content://mms/part");
        Cursor cursor = App.sActivity.getContentResolver().query(ur, null, selectionPart, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String partId = cursor.getString(cursor.getColumnIndex("_id"));
                    String contentType = cursor.getString(cursor.getColumnIndex("ct"));
                    if (!contentType.equals("text/plain")) {
                        String data = cursor.getString(cursor.getColumnIndex("_data"));
                        if (data != null) {
                            byte[] bodyBytes = readMmsPartBytes(partId);
                            addMMSAttachment(address, contentType, bodyBytes);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Copies the part stream into memory in 1024-byte chunks, so the whole attachment is held at
     * once. Returns null when the stream cannot be opened or a read fails; the stream is closed in
     * every case.
     */
    private static byte[] readMmsPartBytes(String partId) {
        InputStream is = null;
        Uri uri = Uri.parse("content://mms/part/" + partId);
        try {
            is = App.sActivity.getContentResolver().openInputStream(uri);
            if (is != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int length = 0;
                while ((length = is.read(data, 0, data.length)) != -1) {
                    baos.write(data, 0, length);
                }
                baos.flush();
                return baos.toByteArray();
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
        return null;
    }

    /**
     * Maps Telephony.Sms types to internal codes: inbox 0, draft 1, outbox 2, failed 3, queued 4,
     * sent 5. Any other value, including MESSAGE_TYPE_ALL, becomes 0 and so cannot be told apart
     * from inbox.
     */
    public static int toInternalSmsType(int type) {
        switch (type) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
                return 0;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                return 5;
            case Telephony.Sms.MESSAGE_TYPE_DRAFT:
                return 1;
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
                return 2;
            case Telephony.Sms.MESSAGE_TYPE_FAILED:
                return 3;
            case Telephony.Sms.MESSAGE_TYPE_QUEUED:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Inverse of toInternalSmsType, returning the Android constant as a decimal string; for
     * example, internal 5 gives String.valueOf(MESSAGE_TYPE_SENT), which is "2". Unknown codes
     * fall back to the inbox type.
     */
    @Keep
    private static String getAndroidSMSType(int type) {
        switch (type) {
            case 0:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX);
            case 1:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT);
            case 2:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_OUTBOX);
            case 3:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED);
            case 4:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_QUEUED);
            case 5:
                return String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT);
        }
        return String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX);
    }
}
