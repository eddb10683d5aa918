/*
 * Engine stand-in: the native methods of the web view UIWeb.
 */
package engine;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(className = "com.e1c.mobile.UIWeb")
public class ShadowUIWeb extends ShadowWebView {
}
