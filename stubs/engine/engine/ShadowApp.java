/*
 * Engine stand-in: App's native methods. NativeAppInit shows the engine's first form, as the
 * engine does; the desktop size the root view reports becomes that form's bounds.
 */
package engine;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {

    @Implementation
    protected static boolean NativeLoadLibs() {
        Engine.log("NativeLoadLibs");
        return Engine.loadLibs;
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        Engine.log("NativeUnLoadLibs");
    }

    @Implementation
    protected static void NativeAppInit(String cmd) {
        Engine.log("NativeAppInit", cmd);
        Engine.root = UIView.create(Engine.ROOT_HANDLE);
        App.show(Engine.root);
    }

    @Implementation
    protected static void NativeAppTerm() {
        Engine.log("NativeAppTerm");
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean started) {
        Engine.log("NativeApplicationStateChanged", started);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int paddingBottom) {
        Engine.log("NativeOnDesktopVisibleAreaChanged", width, height, paddingBottom);
        if (Engine.root != null) {
            Engine.root.setBounds(0, 0, width, height);
            Engine.root.setPosition(width / 2f, height / 2f);
        }
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        Engine.log("NativeOnOrientationChanged", orientation);
    }

    @Implementation
    protected static void NativeOnBack() {
        Engine.log("NativeOnBack");
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        Engine.log("NativeOnLowMemory");
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        Engine.log("NativeOnLocaleChanged");
    }

    @Implementation
    protected void NativeOnPermission(long nativeHandle, boolean success) {
        Engine.log("NativeOnPermission", nativeHandle, success);
    }
}
