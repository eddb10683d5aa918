/*
 * Bridges calendar event fields to native code: each native getter and setter reads or writes one
 * field of the native event named by handle. The static helpers convert between the integer
 * recurrence codes passed to setRecurrence and recurrence rule strings, and between booleans and 1
 * or 0.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

class EventImpl {
    // getters
    static public native String getSubject(long handle);
    static public native long getStartDate(long handle);
    static public native long getEndDate(long handle);
    static public native String getLocation(long handle);
    static public native String getDescription(long handle);
    static public native boolean getAllDay(long handle);
    static public native int[] getReminders(long handle);
    static public native int getRecurrence(long handle);
    static public native String getOrganizer(long handle);
    static public native String getTimeZone(long handle);
    static public native String[] getAttendees(long handle);

    // setters
    static public native void setSubject(long handle, String value, String valueTypeName);
    static public native void setStartDate(long handle, long value, String valueTypeName);
    static public native void setEndDate(long handle, long value, String valueTypeName);
    static public native void setLocation(long handle, String value, String valueTypeName);
    static public native void setDescription(long handle, String value, String valueTypeName);
    static public native void setAllDay(long handle, boolean value, String valueTypeName);
    static public native void setReminders(long handle, int[] value, String valueTypeName);
    static public native void setRecurrence(long handle, int value, String valueTypeName);
    static public native void setOrganizer(long handle, String value, String valueTypeName);
    static public native void setTimeZone(long handle, String value, String valueTypeName);
    static public native void setAttendees(long handle, String[] value, String valueTypeName);

    static public native void setGlobalKey(long handle, String globalKey);

    /**
     * Maps codes 1 to 4 to daily, weekly, monthly and yearly FREQ rules; 0 or any other code gives
     * null.
     */
    @Keep
    static public String getRecurrenceFromInt(int type) {
        String result = null;
        switch (type) {
            case 1: result = "FREQ=DAILY"; break;
            case 2: result = "FREQ=WEEKLY"; break;
            case 3: result = "FREQ=MONTHLY"; break;
            case 4: result = "FREQ=YEARLY"; break;
        }
        return result;
    }

    /**
     * Turns a flag into 1 for true and 0 for false.
     */
    static public int booleanToInt(boolean v) {
        return v ? 1 : 0;
    }

    /**
     * Works as the inverse of getRecurrenceFromInt but looks only at the start of the rule, so
     * FREQ=WEEKLY;BYDAY=MO gives 2 and later parts such as an interval are dropped. A null rule or
     * any other frequency still calls setRecurrence, with 0.
     */
    static public void setRecurrenceFromRule(long handle, String rrule) {
        int value = 0;
        if (rrule != null) {
            if (rrule.startsWith("FREQ=DAILY")) {
                value = 1;
            } else if (rrule.startsWith("FREQ=WEEKLY")) {
                value = 2;
            } else if (rrule.startsWith("FREQ=MONTHLY")) {
                value = 3;
            } else if (rrule.startsWith("FREQ=YEARLY")) {
                value = 4;
            }
        }
        setRecurrence(handle, value, "rrule");
    }
}
