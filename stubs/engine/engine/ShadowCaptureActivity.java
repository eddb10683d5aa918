/*
 * Engine stand-in: the results of photo, video and audio capture.
 */
package engine;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.e1c.mobile.CaptureActivity")
public class ShadowCaptureActivity extends ShadowActivity {
}
