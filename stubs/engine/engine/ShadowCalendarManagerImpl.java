/*
 * Engine stand-in: the engine's calendar and account records, kept under the handle the engine
 * passes (an account's name and type, a calendar's name and colour).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CalendarManagerImpl")
public class ShadowCalendarManagerImpl {

    @Implementation
    protected static void initAccount(long account, String name, String type) {
        Engine.log("initAccount", account, name, type);
        Records.put(account, "account", name + "/" + type);
    }

    @Implementation
    protected static void setCalendarName(long calendar, String name, String column) {
        Engine.log("setCalendarName", calendar, name, column);
        Records.put(calendar, "name", name);
    }

    @Implementation
    protected static void setCalendarColor(long calendar, int color, String column) {
        Engine.log("setCalendarColor", calendar, color, column);
        Records.put(calendar, "color", color);
    }
}
