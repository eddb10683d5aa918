/*
 * Reads the device call log for native code. doFindQuery runs a selection over incoming, outgoing
 * and missed calls, newest first, and hands each row to the native addRecordToResult with its type
 * mapped by toCallTypeCode. getAndroidCallType maps those codes back to call-log type values as
 * strings.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.Keep;

import java.util.TimeZone;

class CallLogImpl {

	private native static void addRecordToResult(long resultObject, String number, long date, int type, int duration);

	@Keep
	public static void doFindQuery(String query, long resultObject, boolean compatibilityMode) {

		// 1, 2 and 3 are the CallLog.Calls incoming, outgoing and missed types; a caller's query
		// is placed before this filter, joined with AND.
		String selection = (query == null) ? "(type='1' OR type='2' OR type='3')" :
				query + " AND (type='1' OR type='2' OR type='3')";

		// On Samsung devices from Ice Cream Sandwich on, rows are also limited to logtype 100.
		if ((Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung"))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			selection += " AND logtype='100'";
		}

		String [] projection = new String [] {
				CallLog.Calls.NUMBER,
				CallLog.Calls.DATE,
				CallLog.Calls.TYPE,
				CallLog.Calls.DURATION
		};

		ContentResolver cr = App.sActivity.getContentResolver();

		Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, projection, selection, null,
				CallLog.Calls.DATE + " DESC");

		if (cur != null) {
			if (cur.moveToFirst()) {
				String number = "";
				long   date = 0;
				int type = 0;
				int duration = 0;

				for(int i = 0; i < cur.getCount(); ++i) {
					number = cur.getString (cur.getColumnIndex(CallLog.Calls.NUMBER));
					date =   cur.getLong   (cur.getColumnIndex(CallLog.Calls.DATE));
					type =   cur.getInt    (cur.getColumnIndex(CallLog.Calls.TYPE));
					duration = cur.getInt  (cur.getColumnIndex(CallLog.Calls.DURATION));

                    // The same UTC-to-device-zone shift that calendar reads use in compatibility
                    // mode, chosen here by the caller's flag.
                    if (compatibilityMode) {
                        date = CalendarManagerImpl.convertBetweenZones(date, "UTC", TimeZone.getDefault().getID());
                    }

					addRecordToResult (resultObject, number, date, toCallTypeCode(type), duration);
					cur.moveToNext();
				}
			}
			cur.close();
		}
	}

	/**
	 * Incoming gives 1, outgoing 0 and missed 2; any other type also gives 0, so it reads as
	 * outgoing.
	 */
	public static int toCallTypeCode(int type) {
		int dragee_type;
		switch(type)
		{
			case CallLog.Calls.INCOMING_TYPE:
				dragee_type = 1;
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				dragee_type = 0;
				break;
			case CallLog.Calls.MISSED_TYPE:
				dragee_type = 2;
				break;
			default:
				dragee_type = 0;
				break;

		}

		return dragee_type;
	}

	/**
	 * Reverses toCallTypeCode for codes 0 to 2 and returns a decimal string; any other code gives
	 * "3".
	 */
	@Keep
	public static String getAndroidCallType(int type) {
		int dragee_type;

		switch (type) {
			case 0:
				dragee_type = CallLog.Calls.OUTGOING_TYPE;
				break;
			case 1:
				dragee_type = CallLog.Calls.INCOMING_TYPE;
				break;
			case 2:
				dragee_type = CallLog.Calls.MISSED_TYPE;
				break;
			default:
				dragee_type = 3;
		}

		return String.valueOf(dragee_type);
	}

}
