/*
 * Bridges native code to the Android calendar content provider. The @Keep static methods look up,
 * create, change and delete calendars and events through one lazily cached ContentResolver. Event
 * fields are read from and written to objects named by long handles, through EventImpl and the
 * native initAccount, setCalendarName and setCalendarColor callbacks. An event is kept as a main
 * row plus reminder and attendee rows keyed by event_id, so adding, updating and deleting touch
 * all three tables. The shared compatibilityMode flag shifts non-all-day times between UTC and the
 * device zone on reads and writes.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.TimeZone;

class CalendarManagerImpl {

	/**
	 * Each of the four nested table classes holds only the content URI of one provider table;
	 * their private fields can still be read from the enclosing class.
	 */
	public static class CalendarsTable {
		private final static Uri CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");
	}

	public static class AttendeesTable {
		private final static Uri CONTENT_URI = Uri.parse("content://com.android.calendar/attendees");
	}

	public static class RemindersTable {
		private final static Uri CONTENT_URI = Uri.parse("content://com.android.calendar/reminders");
	}

	public static class EventsTable {
		private final static Uri CONTENT_URI = Uri.parse("content://com.android.calendar/events");
	}

	/**
	 * Filled from App.sActivity on the first getContentResolver call and reused after that, so
	 * App.sActivity must be set before any method here queries the provider.
	 */
	static ContentResolver contentResolverCache = null;
	public static ContentResolver getContentResolver() {
		if (contentResolverCache == null) {
			contentResolverCache = App.sActivity.getContentResolver();
		}
		return contentResolverCache;
	}

	/**
	 * Native callbacks that pass values to the account or calendar object named by the long
	 * handle; in this class the last string argument is always the provider column the value came
	 * from.
	 */
	public native static void initAccount(long AccountObject, String name, String type);
	public native static void setCalendarName(long CalendarObject, String name, String subject);
	public native static void setCalendarColor(long CalendarObject, int color, String subject);

	/**
	 * Picks a calendar id in two passes and returns it as a string. The pass over calendars, in id
	 * order, keeps the first cloud calendar, or the very first calendar if all are local. The pass
	 * over events then moves the choice to a calendar with more events. With no calendar rows at
	 * all, a black LOCAL calendar is created, which yields null below Jelly Bean.
	 */
	@Keep
	public static String getDefaultCalendar() {

		long defaultCal   = 0;
		Cursor cur        = null;
		ContentResolver cr = getContentResolver();

		String[] proj = new String[]{"_id", "account_type"};

		cur = cr.query(CalendarsTable.CONTENT_URI, proj, null, null, "_id ASC");

		HashMap<Long, Boolean> types = new HashMap<Long, Boolean>();
		// stays true while only local calendars were chosen
		boolean onlyLocal = true;
		if (cur != null && cur.getCount() > 0) {
			int cal_index  = cur.getColumnIndex("_id");
			int type_index = cur.getColumnIndex("account_type");
			cur.moveToFirst();
			do {
				long  cal = cur.getLong(cal_index);

				// Localness depends only on the account type, compared with LOCAL ignoring case;
				// the map keeps it per id for the event pass.
				boolean native_account = cur.getString(type_index).equalsIgnoreCase("LOCAL");
				types.put(cal, native_account);

				// Example: ids 1 LOCAL, 2 cloud, 3 cloud give 1 on the first row, switch to 2
				// here, and the third row changes nothing because defaultCal is already set.
				if (!native_account && onlyLocal) {
					// the first cloud calendar becomes the default
					onlyLocal = false;
					defaultCal = cal;
				} else if (defaultCal == 0) {
					defaultCal = cal;
				}
			} while (cur.moveToNext());
			cur.close();
		} else if (cur != null) {
			cur.close();
		}

		if (!types.isEmpty()) {
			cur = cr.query(EventsTable.CONTENT_URI, new String[] { "calendar_id" }, null, null, "calendar_id ASC");
			if (cur != null) {
				if (cur.getCount() > 0) {
					// Starting at -1 means the default's first event brings it to 0, so a rival
					// calendar takes over once its own count exceeds that running value.
					long maxEntry = -1;

					int cal_index  = cur.getColumnIndex("calendar_id");
					int currentEntry = 0;
					long currentCal = 0;
					cur.moveToFirst();

					// Events arrive grouped by calendar_id. Events of the current default raise
					// maxEntry. Events of any other calendar raise currentEntry, counted anew for
					// each calendar, and that calendar takes over once currentEntry passes
					// maxEntry. While a cloud calendar is known, local calendars are ignored here.
					do {
						long  cal = cur.getLong(cal_index);
						// The id is unboxed from the map built in the first pass, so every event's
						// calendar_id is expected among the calendars read there.
						boolean native_account = types.get(cal);

						// skip native calendars if we found cloud accounts
						if (onlyLocal || !native_account) {
							// Example with default 2 and events ordered 2, 3, 3, 3: the first row
							// makes maxEntry 0, the first row of 3 makes currentEntry 1, which is
							// above 0, so 3 takes over with maxEntry 1, and its next two rows
							// raise maxEntry to 3.
							if (cal == defaultCal) {
								maxEntry++;
							} else {
								if (cal != currentCal) { currentCal = cal; currentEntry = 0; }
								currentEntry++;
								if (currentEntry > maxEntry) {
									defaultCal = cal;
									maxEntry = currentEntry;
									// Taking over a local calendar keeps onlyLocal true; taking
									// over a cloud one sets it false, and from then on local
									// calendars are skipped.
									onlyLocal = native_account;
								}
							}
						}
					} while (cur.moveToNext());
				}
				cur.close();
			}
		}

		// defaultCal stays 0 only when the calendars query gave no rows.
		return defaultCal != 0 ? String.valueOf(defaultCal) : addCalendar("LOCAL", "LOCAL", "LOCAL", Color.BLACK);
	}

	/**
	 * Uses the same LOCAL name and type that the account listing below adds when the device has no
	 * such account.
	 */
	@Keep
	public static void getLocalCalendarAccount(long AccountObject) {
		initAccount(AccountObject, "LOCAL", "LOCAL");
	}

	/**
	 * Counts device accounts and adds one for a LOCAL account when none has both name and type
	 * LOCAL (case ignored); getCalendarAccounts fills exactly this many handles by the same test.
	 */
	@Keep
	public static int getCalendarAccountsNum() {
		Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
		boolean AlreadyLOCAL = false;
		for (int i = 0; i < accounts.length && !AlreadyLOCAL; i++) {
			AlreadyLOCAL = accounts[i].name.equalsIgnoreCase("LOCAL")
					&& accounts[i].type.equalsIgnoreCase("LOCAL");
		}

		return AlreadyLOCAL ? accounts.length : accounts.length + 1;
	}

	/**
	 * AccountObjects needs at least getCalendarAccountsNum() entries: device account i goes to
	 * entry i, and the added LOCAL account, when there is one, to entry accounts.length.
	 */
	@Keep
	public static void getCalendarAccounts(long[] AccountObjects) {
		Account [] accounts = AccountManager.get(App.sActivity).getAccounts();

		String Name, Type;
		boolean AlreadyLOCAL = false;

		for (int i = 0; i < accounts.length; i++) {

			Name = accounts[i].name;
			Type = accounts[i].type;

			AlreadyLOCAL = AlreadyLOCAL || (Name.equalsIgnoreCase("LOCAL") && Type.equalsIgnoreCase("LOCAL"));

			initAccount(AccountObjects[i], Name, Type);
		}

		if(!AlreadyLOCAL){
			initAccount(AccountObjects[accounts.length], "LOCAL", "LOCAL");
		}
	}

	/**
	 * Looks up one calendar by _id and sends its display name, color and account to the native
	 * objects. Returns false when no row matches or the query gives no cursor.
	 */
	@Keep
	public static boolean getCalendar(String id, long AccountObject, long CalendarObject) {

		ContentResolver cr = getContentResolver();

		String[] projection = new String[]{"account_name", "account_type", "calendar_displayName", "calendar_color"};

		Cursor cur = cr.query(CalendarsTable.CONTENT_URI, projection, "_id=?", new String[]{id}, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				setCalendarName(CalendarObject, cur.getString(cur.getColumnIndex("calendar_displayName")), "calendar_displayName");
				setCalendarColor(CalendarObject, cur.getInt(cur.getColumnIndex("calendar_color")), "calendar_color");
				initAccount(AccountObject, cur.getString(cur.getColumnIndex("account_name")), cur.getString(cur.getColumnIndex("account_type")));
				cur.close();

				return true;
			}

			cur.close();
		}

		return false;
	}

	/**
	 * Returns the _id values of calendars whose display name equals NameCal exactly, or of all
	 * calendars when NameCal is null. With no matching rows the result is null, not an empty
	 * array.
	 */
	@Keep
	public static String [] findCalendarsByName(String NameCal) {

		String ids[] = null;
		Cursor cur       = null;
		ContentResolver cr = getContentResolver();

		String[] proj = new String[]{"_id"};

		cur = cr.query(CalendarsTable.CONTENT_URI, proj,
				NameCal != null ? "calendar_displayName=?" : null,
				NameCal != null ? new String[]{NameCal} : null, null);

		if (cur != null) {
			if(cur.moveToFirst()){
				int count = 0;
				// The array is sized from the cursor's row count, so the loop fills every slot.
				ids = new String[cur.getCount()];
				final int idColumn = cur.getColumnIndex("_id");

				do {
					ids[count++] = String.valueOf(cur.getLong(idColumn));
				}
				while(cur.moveToNext());
			}

			cur.close();
		}

		return ids;

	}

	/**
	 * Works like findCalendarsByName, but query is used as the raw selection with no arguments, so
	 * it must be a complete condition over calendar columns; null selects every calendar.
	 */
	@Keep
	public static String [] findCalendarsByQuery(String query) {

		String ids[] = null;
		Cursor cur       = null;
		ContentResolver cr = getContentResolver();

		String[] proj = new String[]{"_id"};

		cur = cr.query(CalendarsTable.CONTENT_URI, proj,
				query,
				null, null);

		if (cur != null) {
			if(cur.moveToFirst()){
				int count = 0;
				ids = new String[cur.getCount()];
				final int idColumn = cur.getColumnIndex("_id");

				do {
					ids[count++] = String.valueOf(cur.getLong(idColumn));
				}
				while(cur.moveToNext());
			}

			cur.close();
		}

		return ids;

	}

	/**
	 * Marks the URI as a sync-adapter call for the given account; the calendar provider lets only
	 * sync adapters insert calendars, which is why addCalendar goes through it.
	 */
	static Uri buildAccountUri(Uri uri, String account_name, String account_type) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter("account_name", account_name)
				.appendQueryParameter("account_type", account_type).build();
	}

	/**
	 * Inserts a calendar owned by the given account, with CalendarName as both internal and
	 * display name, and returns the new row id parsed from the returned URI. Below Jelly Bean it
	 * returns null without touching the provider.
	 */
	@Keep
	public static String addCalendar (String AccountName, String TypeName, String CalendarName, int ARGBColor) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return null;
		}

		ContentResolver cr = getContentResolver();

		ContentValues values = new ContentValues();
		values.put("account_name",  AccountName);
		values.put("account_type",  TypeName);
		values.put("name",          CalendarName);
		values.put("calendar_displayName", CalendarName);
		values.put("calendar_color", ARGBColor);


		return String.valueOf(ContentUris.parseId(cr.insert(buildAccountUri(CalendarsTable.CONTENT_URI, AccountName, TypeName), values)));
	}


	/**
	 * Changes display name and color of the calendar with this _id. Below Jelly Bean nothing
	 * happens, and a NullPointerException from the update is printed, not thrown.
	 */
	@Keep
	public static void updateCalendar (String ID, String CalendarName, int ARGBColor) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}

		ContentResolver cr = getContentResolver();

		ContentValues values = new ContentValues();
		values.put ("calendar_displayName", CalendarName);
		values.put("calendar_color", ARGBColor);
		try {
			cr.update(CalendarsTable.CONTENT_URI, values, "_id=?", new String[]{ ID });
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Below Jelly Bean nothing is deleted; a NullPointerException from the delete is printed, not
	 * thrown.
	 */
	@Keep
	public static void deleteCalendar (String ID) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}

		ContentResolver cr = getContentResolver();

		try {
			cr.delete(CalendarsTable.CONTENT_URI, "_id=?", new String[]{ID});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills EventObject from the event row and AccountObject from its calendar, then adds
	 * reminders and attendees. Returns false only when no event row matches. The calendar query
	 * must come before the attendee query, because its account_name is left out of the attendee
	 * list; with no calendar row an empty string is left out instead.
	 */
	@Keep
	public static boolean getEvent(String id, long EventObject, long AccountObject) {
		ContentResolver cr = getContentResolver();

		String[] projection = new String[]{
				"calendar_id",
				"title",
				"dtstart",
				"dtend",
				"eventLocation",
				"description",
				"allDay",
				"rrule",
				"organizer",
				"eventTimezone",
				"duration",
				"_sync_id"
		};


		Cursor cur = cr.query(EventsTable.CONTENT_URI, projection, "_id=?", new String[]{id}, null);
		if (cur != null && cur.moveToFirst()) {


			long calendar = cur.getLong(cur.getColumnIndex("calendar_id"));

			EventImpl.setGlobalKey(EventObject, cur.getString(cur.getColumnIndex("_sync_id")));
			
			EventImpl.setSubject(EventObject, cur.getString(cur.getColumnIndex("title")), "title");

			boolean AllDay = (cur.getInt(cur.getColumnIndex("allDay")) != 0);

			long DateB = 0, DateE = 0;

			DateB = cur.getLong(cur.getColumnIndex("dtstart"));
			DateE = cur.getLong(cur.getColumnIndex("dtend"));

			String Duration = cur.getString(cur.getColumnIndex("duration"));
			// Duration takes precedence over dtend when present
			if (Duration != null) {
				// Example: dtstart 0 with duration "PT1H30M" gives 5400 seconds, so the end
				// becomes 5,400,000 ms.
				long DurationInMilis = parseDurationMillis(Duration);
				DateE = DateB + DurationInMilis;
			}

			if(!AllDay && compatibilityMode) { // from UTC to local time
				final String pr_tz = "UTC"; // previous timezone
				final String nw_tz = TimeZone.getDefault().getID();

				DateB = convertBetweenZones(DateB, pr_tz, nw_tz);
				DateE = convertBetweenZones(DateE, pr_tz, nw_tz);
			}

			EventImpl.setStartDate(EventObject, DateB, "dtstart");
			EventImpl.setEndDate(EventObject, DateE, "dtend");

			EventImpl.setLocation(EventObject, cur.getString(cur.getColumnIndex("eventLocation")), "eventLocation");

			EventImpl.setDescription(EventObject, cur.getString(cur.getColumnIndex("description")), "description");

			EventImpl.setAllDay(EventObject, cur.getInt(cur.getColumnIndex("allDay")) != 0, "allDay");
			EventImpl.setRecurrenceFromRule(EventObject, cur.getString(cur.getColumnIndex("rrule")));
			EventImpl.setOrganizer(EventObject, cur.getString(cur.getColumnIndex("organizer")), "organizer");
			EventImpl.setTimeZone(EventObject, cur.getString(cur.getColumnIndex("eventTimezone")), "eventTimezone");

			cur.close();

			cur = cr.query(RemindersTable.CONTENT_URI, new String[]{ "minutes" }, "event_id=?", new String[]{ id }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					// One slot per reminder row; the minutes values keep the provider's row order.
					int [] reminders = new int [cur.getCount()];
					int count = 0;
					final int minutesColumn = cur.getColumnIndex("minutes");
					do {
						reminders [count++] = cur.getInt(minutesColumn);
					} while (cur.moveToNext());

					EventImpl.setReminders(EventObject, reminders, "minutes");
				}
				cur.close();

			}

			String account_name = "";

			cur = cr.query(CalendarsTable.CONTENT_URI, new String[]{"account_name", "account_type"}, "_id=?", new String[]{String.valueOf(calendar)}, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					account_name = cur.getString(cur.getColumnIndex("account_name"));
					initAccount(AccountObject, account_name, cur.getString(cur.getColumnIndex("account_type")));
				}
				cur.close();
			}

			cur = cr.query(AttendeesTable.CONTENT_URI, new String[]{"attendeeEmail"}, "event_id=? AND attendeeEmail<>?", new String[]{ id, account_name }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					String[] emails = new String[cur.getCount()];
					int count = 0;
					final int emailColumn = cur.getColumnIndex("attendeeEmail");
					do {
						emails[count++] = cur.getString(emailColumn);
					} while (cur.moveToNext());

					EventImpl.setAttendees(EventObject, emails, "attendeeEmail");
				}
				cur.close();

			}

			return true;
		}

		if (cur != null) {
			cur.close();
		}

		return false;
	}

	/**
	 * Reads an optional sign, a required P, then numbers each closed by W, D, H, M or S, skipping
	 * T; M always counts minutes. An empty string, a missing P or any other character yields 0,
	 * and digits with no unit after them are dropped. Example: "-P1DT2H" gives -1000 * (86400 +
	 * 7200) = -93,600,000.
	 */
	private static long parseDurationMillis(String duration_string) {
		final char P = 'P';

		final char H = 'H';
		final char M = 'M';
		final char S = 'S';

		final char D = 'D';
		final char W = 'W';
		final char T = 'T';

		final char MINUS = '-';
		final char PLUS  = '+';

		int length = duration_string.length();

		int sign = 1;
		int tmp = 0;
		int w = 0, d = 0,  h = 0,  m = 0,  s = 0;

		char c;
		int i = 0;
		if(length < 1) return 0;
		else if((c = duration_string.charAt(0)) == MINUS) { sign = -1; i = 1;}
		else if(c == PLUS) { i = 1; }

		if(length <= i) return 0;
		else if(duration_string.charAt(i++) != P) return 0;

		for(; i < length; i++) {
			c = duration_string.charAt(i);

			if(c >= '0' && c <= '9') {
				tmp = tmp * 10 + (c - '0');
			}
			else if(c == W) { w = tmp; tmp = 0; }
			else if(c == H) { h = tmp; tmp = 0; }
			else if(c == M) { m = tmp; tmp = 0; }
			else if(c == S) { s = tmp; tmp = 0; }
			else if(c == D) { d = tmp; tmp = 0; }
			else if(c == T) ;
			else return 0;

		}

		// The unit sum is built in int, then multiplied by the signed 1000 as a long.
		return (long)(sign * 1000) * (604800 * w + 86400 * d + 3600 * h + 60 * m + s);
	}

	/**
	 * Runs query as the raw selection over events and returns matching _id values in order of
	 * start time, or null when nothing matches.
	 */
	@Keep
	public static String [] findEvents(String query) {

		String ids[] = null;
		Cursor cur       = null;
		ContentResolver cr = getContentResolver();


		cur = cr.query(EventsTable.CONTENT_URI, new String[]{"_id"},
				query,
				null, "dtstart ASC");

		if (cur != null) {
			if(cur.moveToFirst()){
				int count = 0;
				ids = new String[cur.getCount()];
				final int idColumn = cur.getColumnIndex("_id");

				do {
					ids[count++] = String.valueOf(cur.getLong(idColumn));
				}
				while(cur.moveToNext());
			}

			cur.close();
		}

		return ids;

	}

	/**
	 * Supplies eventTimezone for addEvent and updateEvent; a non-empty zone on the event is used
	 * as given.
	 */
	public static String getEventTimeZoneName(long EventObject){
		String timezone = EventImpl.getTimeZone(EventObject);
		if (timezone == null || timezone.length() == 0) {
			// The fallback is the device zone's ID.
			timezone = TimeZone.getDefault().getID();
		}

		return timezone;
	}

	/**
	 * addEvent and updateEvent treat a null rule as a non-recurring event.
	 */
	public static String getRecurrenceRule(long EventObject) {
		return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(EventObject));
	}

	// From and To must be alphabetical time zone names
	public static long convertBetweenZones(long timeUTC, String From, String To) {
		// Both offsets are taken at the instant timeUTC. Example: from UTC to a zone at +3 h, the
		// result is timeUTC + 10,800,000 ms; the reverse subtracts the same amount.
		TimeZone fromTZ = TimeZone.getTimeZone(From);
		TimeZone toTZ   = TimeZone.getTimeZone(To);

		return timeUTC - ((long)fromTZ.getOffset(timeUTC) - toTZ.getOffset(timeUTC));
	}

	/**
	 * Inserts the event into calendar CalendarID, then one reminder row per minute value and one
	 * attendee row per email, all pointing at the new id. Returns that id as a string, or null
	 * when parseId gives -1, in which case no reminder or attendee is written.
	 */
	@Keep
	public static String addEvent(String CalendarID, long EventObject) {
		ContentResolver cr = getContentResolver();
		long rc = -1;

		long b = EventImpl.getStartDate(EventObject);
		long e = EventImpl.getEndDate  (EventObject);
		boolean AllDay = EventImpl.getAllDay(EventObject);

		if(!AllDay && compatibilityMode) { // from local time to UTC
			final String pr_tz = TimeZone.getDefault().getID();
			final String nw_tz = "UTC";

			e = convertBetweenZones(e, pr_tz, nw_tz);
			b = convertBetweenZones(b, pr_tz, nw_tz);
		}


		ContentValues values = new ContentValues();

		values.put("calendar_id",    Long.valueOf(CalendarID));
		values.put("title",          EventImpl.getSubject(EventObject));
		values.put("dtstart",        b);
		// recurring events store a duration instead of an end date
		String rrule = getRecurrenceRule(EventObject);
		if (rrule != null) {
			values.putNull("dtend");
			// Integer division drops any part below a second. Example: a one-hour event gives
			// "P3600S", which parseDurationMillis reads back as 3,600,000 ms when getEvent loads
			// it.
			long duration = (e - b) / 1000;
			values.put("duration", "P" + String.valueOf(duration) + "S");
		} else {
			values.putNull("duration");
			values.put("dtend", e);
		}
		values.put("eventLocation", EventImpl.getLocation(EventObject));
		values.put("description", EventImpl.getDescription(EventObject));
		values.put("allDay", EventImpl.booleanToInt(AllDay));
		values.put("rrule",     rrule);
		values.put("organizer", EventImpl.getOrganizer(EventObject));
		values.put("eventTimezone", getEventTimeZoneName(EventObject));

		rc = ContentUris.parseId(cr.insert(EventsTable.CONTENT_URI, values));
		if (rc != -1) {
			for (int minutes : EventImpl.getReminders(EventObject)) {
				values.clear();

				values.put("event_id", Long.valueOf(rc));
				values.put("minutes", minutes);

				cr.insert(RemindersTable.CONTENT_URI, values);
			}

			for (String attendee : EventImpl.getAttendees(EventObject)) {
				values.clear();

				values.put("event_id", Long.valueOf(rc));
				values.put("attendeeEmail", attendee);

				cr.insert(AttendeesTable.CONTENT_URI, values);
			}

			return String.valueOf(rc);
		}

		return null;
	}


	/**
	 * Writes the same fields as addEvent, with the same zone shift and duration rule, but leaves
	 * calendar_id unchanged. Reminders and attendees are replaced only when the update changed at
	 * least one row, so an unknown ID leaves them untouched.
	 */
	@Keep
	public static void updateEvent(String ID, long EventObject) {
		ContentResolver cr = getContentResolver();

		long b = EventImpl.getStartDate(EventObject);
		long e = EventImpl.getEndDate  (EventObject);
		boolean AllDay = EventImpl.getAllDay(EventObject);

		if(!AllDay && compatibilityMode) { // from local time to UTC
			final String pr_tz = TimeZone.getDefault().getID();
			final String nw_tz = "UTC";

			b = convertBetweenZones(b, pr_tz, nw_tz);
			e = convertBetweenZones(e, pr_tz, nw_tz);
		}

		ContentValues values = new ContentValues();

		values.put("title",          EventImpl.getSubject(EventObject));
		values.put("dtstart",        b);
		String rrule = getRecurrenceRule(EventObject);
		if (rrule != null) {
			values.putNull("dtend");
			long duration = (e - b) / 1000;
			values.put("duration", "P" + String.valueOf(duration) + "S");
		} else {
			values.putNull("duration");
			values.put("dtend", e);
		}
		values.put("eventLocation", EventImpl.getLocation(EventObject));
		values.put("description", EventImpl.getDescription(EventObject));
		values.put("allDay", EventImpl.booleanToInt(EventImpl.getAllDay(EventObject)));
		values.put("rrule",     getRecurrenceRule(EventObject));
		values.put("organizer", EventImpl.getOrganizer(EventObject));
		values.put("eventTimezone", getEventTimeZoneName(EventObject));

		boolean updated = cr.update(EventsTable.CONTENT_URI, values, "_id=?", new String [] { ID }) != 0;

		if (updated) {
			// Replace reminders and attendees
			cr.delete(RemindersTable.CONTENT_URI, "event_id=?", new String[]{ID});

			for (int val : EventImpl.getReminders(EventObject)) {
				values.clear();

				values.put("event_id", Long.valueOf(ID));
				values.put("minutes", val);

				cr.insert(RemindersTable.CONTENT_URI, values);
			}

			cr.delete(AttendeesTable.CONTENT_URI, "event_id=?", new String[]{ID});

			for (String val : EventImpl.getAttendees(EventObject)) {
				values.clear();

				values.put("event_id", Long.valueOf(ID));
				values.put("attendeeEmail", val);

				cr.insert(AttendeesTable.CONTENT_URI, values);
			}
		}

	}

	/**
	 * Removes the event row and then any reminder and attendee rows with its event_id; the delete
	 * counts are not checked.
	 */
	@Keep
	public static void deleteEvent(String ID) {
		String [] params = new String [] { ID };
		ContentResolver cr = getContentResolver();

		cr.delete(EventsTable.CONTENT_URI, "_id=?", params);
		cr.delete(RemindersTable.CONTENT_URI, "event_id=?", params);
		cr.delete(AttendeesTable.CONTENT_URI, "event_id=?", params);
	}

	/**
	 * Returns the event's calendar id as a string, or null when no event row matches.
	 */
	@Keep
	public static String getEventCalendar(String ID) {

		String id = null;
		ContentResolver cr = getContentResolver();

		Cursor cur = cr.query(EventsTable.CONTENT_URI, new String[]{"calendar_id"}, "_id=?", new String[]{ID}, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				id = String.valueOf(cur.getLong(cur.getColumnIndex("calendar_id")));
			}
			cur.close();
		}

		return id;
	}

	/**
	 * Same API level test that guards addCalendar, updateCalendar and deleteCalendar.
	 */
	@Keep
	public static boolean calendarEditingSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Read by getEvent, addEvent and updateEvent. It is false until setCompatibilityMode(true), so
	 * times pass through unshifted by default; CallLogImpl takes its own flag as a parameter
	 * instead.
	 */
	private static boolean compatibilityMode = false;

	@Keep
	public static void setCompatibilityMode(boolean value) {
		compatibilityMode = value;
	}

}
