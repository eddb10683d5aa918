/*
 * Engine stand-in: the engine's strings and embedded resources. A string is its key (with the
 * parameter after it); no resource is embedded, so callers fall back to the assets.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Utils")
public class ShadowUtils {

    @Implementation
    protected static String NativeLoadString(String key) {
        Engine.log("NativeLoadString", key);
        return key;
    }

    @Implementation
    protected static String NativeLoadStringWithParam(String key, String param) {
        Engine.log("NativeLoadStringWithParam", key, param);
        return key + " " + param;
    }

    @Implementation
    protected static byte[] NativeLoadEmbededResource(String key) {
        Engine.log("NativeLoadEmbededResource", key);
        return null;
    }
}
