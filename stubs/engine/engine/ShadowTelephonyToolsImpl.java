/*
 * Engine stand-in: call states and incoming messages. The engine receives them; here each one is
 * logged (Engine.find("NativePhoneStateChanged"), Engine.find("NativeOnSmsReceive")).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
public class ShadowTelephonyToolsImpl extends ShadowBroadcastReceiver {

    @Implementation
    protected static void NativePhoneStateChanged(long handle, String number, long time, int state, int type) {
        Engine.log("NativePhoneStateChanged", handle, number, time, state, type);
    }

    @Implementation
    protected static void NativeOnSmsReceive(long handle, String number, String message, long time) {
        Engine.log("NativeOnSmsReceive", handle, number, message, time);
    }
}
