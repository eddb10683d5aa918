/*
 * Engine stand-in: call states and incoming messages.
 */
package engine;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
public class ShadowTelephonyToolsImpl extends ShadowBroadcastReceiver {
}
