/*
 * Engine stand-in: the callbacks of the engine's work items, timers and UI-thread calls.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only logs its name and argument through Engine.log.
 */
@Implements(className = "com.e1c.mobile.UIThread")
public class ShadowUIThread {

    @Implementation
    protected static void workItemCallback(long nativeWorkItem) {
        Engine.log("workItemCallback", nativeWorkItem);
    }

    @Implementation
    protected static void timerCallback(long nativeTimer) {
        Engine.log("timerCallback", nativeTimer);
    }

    @Implementation
    protected static void PerformOnSystemThread(long performPtr) {
        Engine.log("PerformOnSystemThread", performPtr);
    }

    @Implementation
    protected static void NativeHourglassSync() {
        Engine.log("NativeHourglassSync");
    }
}
