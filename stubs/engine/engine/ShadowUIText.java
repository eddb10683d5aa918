/*
 * Engine stand-in: the native drawing of UIText. The engine draws the view's content through the
 * GraphicsImpl it is handed; here that drawing is the painter a run or a test sets.
 */
package engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText")
public class ShadowUIText extends ShadowUIView {

    /** The engine's drawing of a view: graphics is the com.e1c.mobile.GraphicsImpl. */
    public interface Painter {
        void paint(long view, Object graphics, int width, int height);
    }

    public static Painter painter;

    static void clear() {
        painter = null;
    }

    @Implementation
    protected static void NativeOnDraw(long nativePeer, @ClassName("com.e1c.mobile.GraphicsImpl") Object peer,
            int width, int height) {
        Engine.log("NativeOnDraw", nativePeer, peer, width, height);
        if (painter != null) painter.paint(nativePeer, peer, width, height);
    }
}
