/*
 * Engine stand-in: the results of photo, video and audio capture. For each capture handle the
 * engine opens an output file when the activity asks for its stream; what the app writes there
 * (the photo's JPEG) stays readable through picture(handle).
 */
package engine;

import com.e1c.mobile.NativeFileOutputStream;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.e1c.mobile.CaptureActivity")
public class ShadowCaptureActivity extends ShadowActivity {

    /** The engine's output file handle for each capture handle. */
    private static final Map<Long, Long> streams = new HashMap<Long, Long>();

    @Implementation
    protected static void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int result) {
        Engine.log("NativeOnResult", nativeHandle, outputPath, mimeType, result);
    }

    @Implementation
    protected static NativeFileOutputStream NativeGetStream(long nativeHandle) {
        Engine.log("NativeGetStream", nativeHandle);
        long output = Engine.openOutput();
        streams.put(nativeHandle, output);
        // The engine builds the Java stream through its package-private @Keep constructor.
        return ReflectionHelpers.callConstructor(NativeFileOutputStream.class, ClassParameter.from(long.class, output));
    }

    /** The bytes written to the stream of a capture handle, or null when none was asked for. */
    public static byte[] picture(long nativeHandle) {
        Long output = streams.get(nativeHandle);
        return output == null ? null : Engine.output(output);
    }

    static void reset() {
        streams.clear();
    }
}
