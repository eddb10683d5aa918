/*
 * Engine stand-in: audio playback and text-to-speech results.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.MultimediaToolsImpl")
public class ShadowMultimediaToolsImpl {

    @Implementation
    protected static void NativePlayAudioComplete(long nativePtr, int position) {
        Engine.log("NativePlayAudioComplete", nativePtr, position);
    }

    @Implementation
    protected static void NativeTtsInitialized(long nativePtr) {
        Engine.log("NativeTtsInitialized", nativePtr);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long nativePtr) {
        Engine.log("NativeOnPlayTextComplete", nativePtr);
    }
}
