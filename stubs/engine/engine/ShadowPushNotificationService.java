/*
 * Engine stand-in: notifications handed to the engine.
 */
package engine;

import com.e1c.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService extends ShadowService {

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String data, boolean local, boolean appMinimized) {
        Engine.log("NativeProcessNotification", base, text, data, local, appMinimized);
    }

    @Implementation
    protected static void NativeStoreNotification(String base, String text, String data, boolean local) {
        Engine.log("NativeStoreNotification", base, text, data, local);
    }

    @Implementation
    protected static void NativeFake() {
    }
}
