/*
 * Engine stand-in: the engine's call log result list.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CallLogImpl")
public class ShadowCallLogImpl {
}
