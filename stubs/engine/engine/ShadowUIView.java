/*
 * Engine stand-in: the native methods of UIView, the engine's view.
 */
package engine;

import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Each native view call is only logged, and the touch arrays are logged cut to count entries.
 */
@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {

    @Implementation
    protected static void NativeOnTouchEvent(long nativeView, int action, int index, int count,
            int[] pointerIds, float[] pointerX, float[] pointerY, boolean isMouse) {
        Engine.log("NativeOnTouchEvent", nativeView, action, index, count,
                java.util.Arrays.copyOf(pointerIds, count), java.util.Arrays.copyOf(pointerX, count),
                java.util.Arrays.copyOf(pointerY, count), isMouse);
    }

    @Implementation
    protected static void NativeOnAnimationEnd(long nativeView, boolean isCompleted) {
        Engine.log("NativeOnAnimationEnd", nativeView, isCompleted);
    }

    @Implementation
    protected static void NativeActionItemClicked(long nativeView, int actionId) {
        Engine.log("NativeActionItemClicked", nativeView, actionId);
    }
}
