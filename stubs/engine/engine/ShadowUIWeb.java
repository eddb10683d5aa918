/*
 * Engine stand-in: the native methods of the web view UIWeb. The engine is told of navigations,
 * loaded pages, focus and script results; it keeps no state for them here.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(className = "com.e1c.mobile.UIWeb")
public class ShadowUIWeb extends ShadowWebView {

    @Implementation
    protected static void NativeOnLoadStarting(long nativeView, String url) {
        Engine.log("NativeOnLoadStarting", nativeView, url);
    }

    @Implementation
    protected static void NativeOnLoadComplete(long nativeView, String url) {
        Engine.log("NativeOnLoadComplete", nativeView, url);
    }

    @Implementation
    protected static void NativeOnFocusChanged(long nativeView, boolean hasFocus) {
        Engine.log("NativeOnFocusChanged", nativeView, hasFocus);
    }

    @Implementation
    protected static void NativeOnJSResult(long nativeView, String result) {
        Engine.log("NativeOnJSResult", nativeView, result);
    }
}
