/*
 * Engine stand-in: location and geofence events.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.LocationTools")
public class ShadowLocationTools {
}
