/*
 * Engine stand-in: writing a file the engine opened; the engine holds what is written as bytes
 * (Engine.openOutput, Engine.output).
 */
package engine;

import com.e1c.mobile.NativeFileOutputStream;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {

    @Implementation
    protected static void NativeClose(long ptr) {
        Engine.log("NativeFileOutputStream.NativeClose", ptr);
    }

    @Implementation
    protected static void NativeWriteByte(long ptr, int oneByte) {
        ByteArrayOutputStream out = Engine.outputStream(ptr);
        if (out != null) out.write(oneByte);
    }

    @Implementation
    protected static void NativeWrite(long ptr, byte[] bytes, int length, int offset, int count) {
        if (offset < 0 || count < 0 || offset + count > length) throw new IndexOutOfBoundsException();
        ByteArrayOutputStream out = Engine.outputStream(ptr);
        if (out != null) out.write(bytes, offset, count);
    }
}
