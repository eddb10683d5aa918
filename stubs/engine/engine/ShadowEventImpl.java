/*
 * Engine stand-in: the engine's calendar event records. An event is kept under the handle the
 * engine passes; each getter returns what its setter stored, or the engine's empty value (no
 * date, no reminders, no attendees, no recurrence).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.EventImpl")
public class ShadowEventImpl {

    @SuppressWarnings("unchecked")
    private static <T> T get(String name, long event, T empty) {
        Engine.log("get" + name, event);
        Object value = Records.get(event, name);
        return value == null ? empty : (T) value;
    }

    private static void set(String name, long event, Object value, String column) {
        Engine.log("set" + name, event, value, column);
        Records.put(event, name, value);
    }

    @Implementation protected static String getSubject(long h) { return get("Subject", h, null); }
    @Implementation protected static long getStartDate(long h) { return get("StartDate", h, 0L); }
    @Implementation protected static long getEndDate(long h) { return get("EndDate", h, 0L); }
    @Implementation protected static String getLocation(long h) { return get("Location", h, null); }
    @Implementation protected static String getDescription(long h) { return get("Description", h, null); }
    @Implementation protected static boolean getAllDay(long h) { return get("AllDay", h, false); }
    @Implementation protected static int[] getReminders(long h) { return get("Reminders", h, new int[0]); }
    @Implementation protected static int getRecurrence(long h) { return get("Recurrence", h, 0); }
    @Implementation protected static String getOrganizer(long h) { return get("Organizer", h, null); }
    @Implementation protected static String getTimeZone(long h) { return get("TimeZone", h, null); }
    @Implementation protected static String[] getAttendees(long h) { return get("Attendees", h, new String[0]); }

    @Implementation protected static void setSubject(long h, String v, String column) { set("Subject", h, v, column); }
    @Implementation protected static void setStartDate(long h, long v, String column) { set("StartDate", h, v, column); }
    @Implementation protected static void setEndDate(long h, long v, String column) { set("EndDate", h, v, column); }
    @Implementation protected static void setLocation(long h, String v, String column) { set("Location", h, v, column); }
    @Implementation protected static void setDescription(long h, String v, String column) { set("Description", h, v, column); }
    @Implementation protected static void setAllDay(long h, boolean v, String column) { set("AllDay", h, v, column); }
    @Implementation protected static void setReminders(long h, int[] v, String column) { set("Reminders", h, v, column); }
    @Implementation protected static void setRecurrence(long h, int v, String column) { set("Recurrence", h, v, column); }
    @Implementation protected static void setOrganizer(long h, String v, String column) { set("Organizer", h, v, column); }
    @Implementation protected static void setTimeZone(long h, String v, String column) { set("TimeZone", h, v, column); }
    @Implementation protected static void setAttendees(long h, String[] v, String column) { set("Attendees", h, v, column); }

    @Implementation
    protected static void setGlobalKey(long h, String key) {
        Engine.log("setGlobalKey", h, key);
        Records.put(h, "GlobalKey", key);
    }
}
