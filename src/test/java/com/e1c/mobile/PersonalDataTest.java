/*
 * Tests the contacts, calendar, call log and SMS/MMS bridges against fake content providers.
 * TestProvider registers these providers for the authorities that launch names. add inserts a row
 * as column/value pairs, and rows reads back the chosen columns, joined by "|" within a row and
 * ";" between rows, or "" when no row matches. The code under test writes what it reads into
 * engine records keyed by number, which the test reads with Records.get and Records.list; the
 * engine calls are read with Engine.calls. launch must run before add or rows, since it starts the
 * app and registers the providers.
 */
package com.e1c.mobile;

import static com.e1c.mobile.TestProvider.add;
import static com.e1c.mobile.TestProvider.rows;
import static engine.Records.get;
import static engine.Records.list;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;
import engine.Records;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataTest {
	/**
	 * M is the prefix that turns a short type such as "phone_v2" into a full data-row mimetype.
	 */
	static final String RAW = "content://com.android.contacts/raw_contacts", DATA = "content://com.android.contacts/data",
			M = "vnd.android.cursor.item/", CAL = "content://com.android.calendar/";

	/**
	 * Files go into the activity's files directory; their paths are stored in "_data" columns, so
	 * the code under test reads the file contents rather than the column.
	 */
	static File file(String name, byte[] bytes) throws Exception {
		return Files.write(new File(App.sActivity.getFilesDir(), name).toPath(), bytes).toFile();
	}

	static void launch(String... authorities) throws Exception {
		App app = Start.launch("").get();
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		TestProvider.register(authorities);
	}

	@Test
	public void contactIsReadIntoTheEngineAndAddedUpdatedDeleted() throws Exception {
		launch("com.android.contacts");
		add(RAW, "_id", 7, "contact_id", 3, "account_name", "me@example.com", "account_type", "com.google", "deleted", 0);
		Object[][] data = {{"name", "data2", "Ivan", "data3", "Petrov"}, {"organization", "data1", "ACME", "data4", "Boss"},
				{"phone_v2", "data1", "+7100", "data2", 2}, {"phone_v2", "data1", "+7200", "data2", 0, "data3", "Dacha"},
				{"phone_v2", "data1", "+7300", "data2", 6}, {"email_v2", "data1", "i@example.com", "data2", 2},
				{"postal-address_v2", "data7", "Moscow", "data2", 1}, {"im", "data1", "ivan", "data5", "3", "data2", 3},
				{"website", "data1", "http://i.example.com", "data2", 4}, {"relation", "data1", "Maria", "data2", 2},
				{"relation", "data1", "Oleg", "data2", 0, "data3", "Other"}, {"relation", "data1", "Kirill", "data2", 11},
				{"contact_event", "data1", "--07-04", "data2", 3}, {"contact_event", "data1", "1984-07-04", "data2", 1},
				{"contact_event", "data1", "0001-01-01 12:00:00", "data2", 0, "data3", "Noon"}, {"photo"}};
		for (Object[] row : data)
			add(DATA, Stream.concat(Stream.of("raw_contact_id", 7, "mimetype", M + row[0]), Arrays.stream(row, 1, row.length)).toArray());
		add(RAW + "/7/display_photo", "_data", file("photo", new byte[] {1, 2, 3}).getPath());

		assertEquals(1, ContactManagerImpl.getContactsCount());
		ContactManagerImpl.getContactAccounts(1);
		assertEquals(asList("me@example.com/com.google", "localNameAccount/localTypeAccount"), list(1, "accounts"));
		assertArrayEquals(new long[] {7}, ContactManagerImpl.doFindQuery("mimetype='" + M + "im'", null));
		// When nothing matches, the result is an empty array, not null.
		assertArrayEquals(new long[0], ContactManagerImpl.doFindQuery("data1='ivan'", "data1 LIKE '+7%'"));

		assertTrue(ContactManagerImpl.getContactData(100, 7));
		assertEquals("Petrov", get(100, "LastName"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) get(100, "Photo"));
		List<String> calls = Engine.calls();
		// These calls show the type mapping. Phone type 2 becomes 4. Type 0 uses its label. Type 6
		// is passed raw via AddPhoneNumberSpec. Relation type 2 becomes 5 and labelled type 0
		// becomes 14, while type 11 goes through AddRelationS with null. A birthday without a year
		// becomes 1600-07-04 at UTC midnight: 134955 days before 1970, times 86400000, gives
		// -11660112000000. Likewise 1984-07-04 is 5298 days after 1970.
		for (String call : new String[] {"AddPhoneNumberI(100, 4, \"+7100\"", "AddPhoneNumberS(100, \"Dacha\", \"+7200\"",
				"AddPhoneNumberSpec(100, 3, \"+7300\", \"Phone.NUMBER\", 6)", "AddEmailI(100, 1,", "AddAddressI(100, 2,",
				"AddIMI(100, 3, \"SKYPE\", \"ivan\"", "AddURLI(100, 2,", "AddRelationI(100, 5, \"Maria\"", "AddRelationI(100, 14, \"Oleg\"",
				"AddRelationS(100, null, \"Kirill\"",
				"SetBirthday(100, -11660112000000,", "AddEvent(100, \"Anniversary\", 457747200000,", "AddEvent(100, \"Noon\", -62135726400000,"})
			assertTrue(call, calls.toString().contains(call));

		long id = ContactManagerImpl.addContact(100, "localNameAccount", "localTypeAccount");
		assertEquals("localNameAccount|3", rows(RAW + "/" + id, null, "account_name,aggregation_mode"));
		// The phone rows are written back with their original types and labels, including the raw
		// type 6.
		assertEquals("+7100|2|null;+7200|0|Dacha;+7300|6|null",
				rows(DATA, "raw_contact_id=" + id + " AND mimetype='" + M + "phone_v2'", "data1,data2,data3"));
		// The noon event's year 1 and its time of day are both dropped, leaving "--01-01".
		String events = "--07-04|3|null;1984-07-04|1|null;--01-01|0|Noon"; // a date without a year keeps none
		assertEquals(events, rows(DATA, "raw_contact_id=" + id + " AND mimetype='" + M + "contact_event'", "data1,data2,data3"));
		assertEquals("Oleg|0|Other", rows(DATA, "raw_contact_id=" + id + " AND data1='Oleg'", "data1,data2,data3"));
		assertEquals(1, Integer.parseInt(rows(DATA, "raw_contact_id=" + id + " AND mimetype='" + M + "photo'", "count(*)")));

		Records.put(100, "FirstName", "Ivan2");
		ContactManagerImpl.updateContact(100, 7);
		assertEquals("Ivan2", rows(DATA, "raw_contact_id=7 AND mimetype='" + M + "name'", "data2"));
		assertEquals(events, rows(DATA, "raw_contact_id=7 AND mimetype='" + M + "contact_event'", "data1,data2,data3"));
		ContactManagerImpl.deleteContact(id);
		// Once the raw contact is deleted, its URI yields no row, so rows returns "".
		assertEquals("", rows(RAW + "/" + id, null, "_id"));
	}

	@Test
	public void calendarsAndEventsWithRemindersAttendeesRecurrence() throws Exception {
		launch("com.android.calendar");
		// When only the provider's own calendar exists, the default is id "1"; its colour
		// -16777216 is 0xFF000000 as a signed int.
		assertEquals("1", CalendarManagerImpl.getDefaultCalendar());
		assertEquals("LOCAL|LOCAL|-16777216", rows(CAL + "calendars", null, "account_name,account_type,calendar_color"));
		String work = CalendarManagerImpl.addCalendar("me@example.com", "com.google", "Work", 0xff3366cc);
		String home = CalendarManagerImpl.addCalendar("me@example.com", "com.google", "Home", 0xff00aa00);
		// With no events anywhere, the new Google calendar is chosen over the local calendar 1.
		assertEquals(work, CalendarManagerImpl.getDefaultCalendar());
		add(CAL + "events", "calendar_id", Long.parseLong(home));
		assertEquals(home, CalendarManagerImpl.getDefaultCalendar());
		// There are two accounts: the Google one, shared by both new calendars, and LOCAL.
		assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
		CalendarManagerImpl.getCalendarAccounts(new long[] {11, 12});
		assertEquals(asList("me@example.com/com.google", "LOCAL/LOCAL"), asList(get(11, "account"), get(12, "account")));
		assertTrue(CalendarManagerImpl.getCalendar(work, 13, 14));
		assertEquals(asList("me@example.com/com.google", "Work", 0xff3366cc), asList(get(13, "account"), get(14, "name"), get(14, "color")));
		assertArrayEquals(new String[] {work}, CalendarManagerImpl.findCalendarsByName("Work"));
		assertNull(CalendarManagerImpl.findCalendarsByName("none"));
		CalendarManagerImpl.updateCalendar(work, "Office", 0xff000080);
		CalendarManagerImpl.deleteCalendar("1");
		assertArrayEquals(new String[] {work}, CalendarManagerImpl.findCalendarsByQuery("calendar_displayName='Office'"));
		assertEquals(2, CalendarManagerImpl.findCalendarsByName(null).length);

		EventImpl.setSubject(500, "Standup", null);
		EventImpl.setStartDate(500, 1700000000000L, null);
		EventImpl.setEndDate(500, 1700001800000L, null);
		EventImpl.setReminders(500, new int[] {10, 60}, null);
		EventImpl.setAttendees(500, new String[] {"a@example.com", "me@example.com"}, null);
		EventImpl.setRecurrence(500, 2, null);
		String event = CalendarManagerImpl.addEvent(work, 500);
		// With a recurrence set, the end date is stored as a duration: 1700001800000 -
		// 1700000000000 = 1800000 ms, which is P1800S, and dtend is null. Recurrence 2 becomes
		// FREQ=WEEKLY.
		assertEquals("Standup|1700000000000|null|P1800S|FREQ=WEEKLY|" + TimeZone.getDefault().getID(),
				rows(CAL + "events/" + event, null, "title,dtstart,dtend,duration,rrule,eventTimezone"));
		assertTrue(CalendarManagerImpl.getEvent(event, 600, 601));
		// Reading the event back turns the duration into an end date again. The attendees leave
		// out the calendar account's own address.
		assertEquals(asList("Standup", 1700001800000L, 2, "me@example.com/com.google"), asList(get(600, "Subject"), get(600, "EndDate"), get(600, "Recurrence"), get(601, "account")));
		assertArrayEquals(new int[] {10, 60}, (int[]) get(600, "Reminders"));
		assertArrayEquals(new String[] {"a@example.com"}, (String[]) get(600, "Attendees"));
		assertArrayEquals(new String[] {event}, CalendarManagerImpl.findEvents("title='Standup'"));
		assertEquals(work, CalendarManagerImpl.getEventCalendar(event));

		EventImpl.setRecurrence(500, 0, null);
		EventImpl.setReminders(500, new int[] {5}, null);
		CalendarManagerImpl.updateEvent(event, 500);
		// Without a recurrence, dtend is written and duration and rrule are cleared.
		assertEquals("1700001800000|null|null", rows(CAL + "events/" + event, null, "dtend,duration,rrule"));
		// Updating replaces the reminders, so only the new one remains.
		assertEquals("5", rows(CAL + "reminders", "event_id=" + event, "minutes"));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
		try {
			CalendarManagerImpl.setCompatibilityMode(true);
			String shifted = CalendarManagerImpl.addEvent(work, 500);
			assertEquals("1699989200000", rows(CAL + "events/" + shifted, null, "dtstart"));
			CalendarManagerImpl.getEvent(shifted, 602, 603);
			assertEquals(1700000000000L, get(602, "StartDate"));
		} finally {
			CalendarManagerImpl.setCompatibilityMode(false);
			TimeZone.setDefault(zone);
		}
		CalendarManagerImpl.deleteEvent(event);
		// Both queries are empty, so deleting an event also removes its reminders.
		assertEquals("|", rows(CAL + "events/" + event, null, "_id") + "|" + rows(CAL + "reminders", "event_id=" + event, "_id"));
		String third = CalendarManagerImpl.addCalendar("me@example.com", "com.google", "Third", 0xff00aa00);
		add(CAL + "events", "calendar_id", Long.parseLong(work));
		add(CAL + "events", "calendar_id", Long.parseLong(third));
		assertEquals(work, CalendarManagerImpl.getDefaultCalendar()); // 2 events, against 1 in each of home and third

		add(CAL + "events", "_id", 90, "dtstart", 1000L, "duration", "P1DT2H");
		add(CAL + "events", "_id", 91, "dtstart", 1000L, "duration", "-");
		CalendarManagerImpl.getEvent("90", 604, 605);
		CalendarManagerImpl.getEvent("91", 606, 607);
		// P1DT2H is 26 hours, or 93600000 ms, which added to a start of 1000 gives 93601000. An
		// unreadable duration "-" leaves the end equal to the start.
		assertEquals(asList(93601000L, 1000L), asList(get(604, "EndDate"), get(606, "EndDate")));
	}

	@Test
	public void callLogQueryMapsTypesNewestFirst() throws Exception {
		launch("call_log");
		String calls = "content://call_log/calls";
		add(calls, "number", "+100", "date", 1000L, "type", 1, "duration", 30);
		add(calls, "number", "+200", "date", 3000L, "type", 2, "duration", 60);
		add(calls, "number", "+300", "date", 2000L, "type", 3, "duration", 0);
		add(calls, "number", "+400", "date", 4000L, "type", 4, "duration", 5);
		CallLogImpl.doFindQuery(null, 21, false);
		// Records are the number, date, type and duration, newest first. Type 2 becomes 0, type 3
		// becomes 2 and type 1 stays 1, while type 4 is left out.
		assertEquals(asList(asList("+200", 3000L, 0, 60), asList("+300", 2000L, 2, 0), asList("+100", 1000L, 1, 30)), list(21, "records"));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
		try {
			CallLogImpl.doFindQuery("number='+100'", 22, true);
		} finally {
			TimeZone.setDefault(zone);
		}
		// Passing true under Moscow time shifts the date by the 3-hour offset: 1000 + 10800000 =
		// 10801000.
		assertEquals(asList(asList("+100", 10801000L, 1, 30)), list(22, "records"));
		// getAndroidCallType maps back from the engine's codes: 0 to "2", 1 to "1" and 2 to "3".
		assertEquals(asList("2", "1", "3"), asList(CallLogImpl.getAndroidCallType(0), CallLogImpl.getAndroidCallType(1), CallLogImpl.getAndroidCallType(2)));
	}

	@Test
	public void smsAndMmsLogWithTextPartsAndAttachments() throws Exception {
		launch("sms", "mms");
		add("content://sms", "address", "+100", "date", 5000L, "date_sent", 4000L, "body", "read", "type", 1, "read", 1);
		add("content://sms", "address", "+200", "date", 6000L, "date_sent", 6000L, "body", "unread", "type", 1, "read", 0);
		add("content://sms", "address", "+300", "date", 7000L, "date_sent", 7000L, "body", "sent", "type", 2, "read", 1);
		SMSLogImpl.doFindQuery("type=1", 31);
		// The selection picks only type 1 rows, newest first. The last field is 1 for the unread
		// message and 0 for the read one.
		assertEquals(asList(asList("+200", 6000L, 6000L, "unread", 0, 1), asList("+100", 5000L, 4000L, "read", 0, 0)), list(31, "records"));
		add("content://mms", "_id", 5, "date", 8000L, "date_sent", 7900L, "msg_box", 2, "read", 0);
		add("content://mms/5/addr", "msg_id", 5, "address", "+100");
		add("content://mms/5/addr", "msg_id", 5, "address", "+200");
		add("content://mms/part", "mid", 5, "ct", "text/plain", "text", "Hello ");
		add("content://mms/part", "mid", 5, "ct", "text/plain", "_data", file("t", "line1\nline2".getBytes()).getPath());
		add("content://mms/part", "mid", 5, "ct", "image/jpeg", "_data", file("a", new byte[] {9, 8}).getPath());
		SMSLogImpl.findAllMMS(33);
		// The MMS text joins the inline text part with the contents of the text part's file, in
		// row order; the image part does not appear in it.
		assertEquals(asList(asList("5", asList("+100", "+200"), 8000L, 7900L, "Hello line1\nline2", 5, 1)), list(33, "records"));
		// loadAttachments is private, so it is reached by reflection. It stores each non-text
		// part's mime type and file bytes in record 34.
		Method load = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
		load.setAccessible(true);
		load.invoke(null, "5", 34L);
		assertEquals("image/jpeg", ((List<?>) list(34, "attachments").get(0)).get(0));
		assertArrayEquals(new byte[] {9, 8}, (byte[]) ((List<?>) list(34, "attachments").get(0)).get(1));
	}
}
