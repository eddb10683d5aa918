/*
 * Engine stand-in: the engine's calendar records.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CalendarManagerImpl")
public class ShadowCalendarManagerImpl {
}
