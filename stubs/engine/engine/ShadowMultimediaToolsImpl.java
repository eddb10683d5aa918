/*
 * Engine stand-in: audio playback and text-to-speech results.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.MultimediaToolsImpl")
public class ShadowMultimediaToolsImpl {
}
