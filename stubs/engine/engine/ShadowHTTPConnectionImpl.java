/*
 * Engine stand-in: the results of an HTTP request. The engine keeps the response body per request
 * context (body(ctx)); the other results are in the call log. MD4 for NTLM is computed for real by
 * BouncyCastle's digest.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.HTTPConnectionImpl")
public class ShadowHTTPConnectionImpl {

    private static final Map<Long, ByteArrayOutputStream> bodies = new HashMap<Long, ByteArrayOutputStream>();

    static synchronized void reset() {
        bodies.clear();
    }

    /** The response body received so far for a request context (empty if none came). */
    public static synchronized byte[] body(long ctx) {
        ByteArrayOutputStream out = bodies.get(ctx);
        return out == null ? new byte[0] : out.toByteArray();
    }

    @Implementation
    protected static void NativeResultStatus(long ctx, int status) {
        Engine.log("NativeResultStatus", ctx, status);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long ctx, String header) {
        Engine.log("NativeAddResponseHeader", ctx, header);
    }

    @Implementation
    protected static boolean NativeWriteResult(long ctx, byte[] buffer, int length) {
        synchronized (ShadowHTTPConnectionImpl.class) {
            ByteArrayOutputStream out = bodies.get(ctx);
            if (out == null) bodies.put(ctx, out = new ByteArrayOutputStream());
            out.write(buffer, 0, length);
        }
        return true;
    }

    @Implementation
    protected static void NativeError(long ctx, String errorMsg, int code) {
        Engine.log("NativeError", ctx, errorMsg, code);
    }

    @Implementation
    protected static void NativeSetEffectiveAuth(long ctx, int authFlags) {
        Engine.log("NativeSetEffectiveAuth", ctx, authFlags);
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] password, byte[] hash) {
        Engine.log("NativeCalcMD4", password, hash);
        MD4Digest md4 = new MD4Digest();
        md4.update(password, 0, password.length);
        md4.doFinal(hash, 0);
    }
}
