/*
 * Engine stand-in: the native methods of the text field UIEdit.
 */
package engine;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(className = "com.e1c.mobile.UIEdit")
public class ShadowUIEdit extends ShadowTextView {
}
