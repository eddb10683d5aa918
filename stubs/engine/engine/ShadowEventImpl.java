/*
 * Engine stand-in: the engine's calendar event records.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.EventImpl")
public class ShadowEventImpl {
}
