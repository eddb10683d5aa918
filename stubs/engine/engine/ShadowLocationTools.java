/*
 * Engine stand-in: location and geofence events.
 */
package engine;

import android.location.Location;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.LocationTools")
public class ShadowLocationTools {

    @Implementation
    protected static void NativeOnLocationChanged(long context, long listener, Location location) {
        Engine.log("NativeOnLocationChanged", context, listener, location);
    }

    @Implementation
    protected static void NativeOnProviderStatusChanged(long context, String provider, boolean enabled) {
        Engine.log("NativeOnProviderStatusChanged", context, provider, enabled);
    }

    @Implementation
    protected static void NativeOnOperationFinished(long context, boolean success, int operationType) {
        Engine.log("NativeOnOperationFinished", context, success, operationType);
    }

    @Implementation
    protected static void NativeOnGeofenceBorderCrossed(long context,
            @ClassName("com.e1c.mobile.LocationTools$SimpleGeofence") Object simpleGeofence,
            int geofenceTransition, String geofenceData) {
        Engine.log("NativeOnGeofenceBorderCrossed", context, simpleGeofence, geofenceTransition, geofenceData);
    }
}
