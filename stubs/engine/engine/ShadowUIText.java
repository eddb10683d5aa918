/*
 * Engine stand-in: the native drawing of UIText.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText")
public class ShadowUIText extends ShadowUIView {
}
