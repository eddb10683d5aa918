/*
 * Engine stand-in: the map activity's native methods.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.e1c.mobile.MapImpl")
public class ShadowMapImpl extends ShadowActivity {

    @Implementation
    protected void NativeOnFinish(long nativePtr) {
        Engine.log("NativeOnFinish", nativePtr);
    }
}
