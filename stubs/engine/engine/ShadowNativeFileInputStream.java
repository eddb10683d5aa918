/*
 * Engine stand-in: reading a file the engine opened; the engine holds it as bytes (Engine.openInput).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.NativeFileInputStream")
public class ShadowNativeFileInputStream {

    @Implementation
    protected static int NativeAvailable(long ptr) {
        byte[] data = Engine.input(ptr);
        return data == null ? 0 : data.length - Engine.position(ptr);
    }

    @Implementation
    protected static void NativeClose(long ptr) {
        Engine.log("NativeFileInputStream.NativeClose", ptr);
        Engine.closeInput(ptr);
    }

    @Implementation
    protected static int NativeReadFull(long ptr, byte[] buffer) {
        return NativeRead(ptr, buffer, buffer.length, 0, buffer.length);
    }

    @Implementation
    protected static int NativeReadByte(long ptr) {
        byte[] data = Engine.input(ptr);
        int pos = Engine.position(ptr);
        if (data == null || pos >= data.length) return -1;
        Engine.seek(ptr, pos + 1);
        return data[pos] & 0xff;
    }

    @Implementation
    protected static int NativeRead(long ptr, byte[] buffer, int length, int offset, int count) {
        if (offset < 0 || count < 0 || offset + count > length) throw new IndexOutOfBoundsException();
        byte[] data = Engine.input(ptr);
        int pos = Engine.position(ptr);
        if (data == null || pos >= data.length) return count == 0 ? 0 : -1;
        int n = Math.min(count, data.length - pos);
        System.arraycopy(data, pos, buffer, offset, n);
        Engine.seek(ptr, pos + n);
        return n;
    }

    @Implementation
    protected static long NativeSkip(long ptr, long n) {
        byte[] data = Engine.input(ptr);
        if (data == null || n <= 0) return 0;
        int pos = Engine.position(ptr);
        int skipped = (int) Math.min(n, data.length - pos);
        Engine.seek(ptr, pos + skipped);
        return skipped;
    }
}
