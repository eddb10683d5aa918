/*
 * Engine stand-in: the results of an HTTP request.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.HTTPConnectionImpl")
public class ShadowHTTPConnectionImpl {
}
