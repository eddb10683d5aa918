/*
 * Engine stand-in: the engine's SMS and MMS result list.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.SMSLogImpl")
public class ShadowSMSLogImpl {
}
