/*
 * Engine stand-in: the results of in-app purchase requests.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.InAppPurchaseManagerImpl")
public class ShadowInAppPurchaseManagerImpl {
}
