/*
 * Engine stand-in: the native methods of the text field UIEdit. The engine holds, per field, the
 * characters its input accepts (all when none are set), its context menu and whether copying is
 * allowed; it handles the keys it is sent.
 */
package engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(className = "com.e1c.mobile.UIEdit")
public class ShadowUIEdit extends ShadowTextView {

    public static final Map<Long, String> accepted = new HashMap<Long, String>();
    public static final Map<Long, String[]> menuTexts = new HashMap<Long, String[]>();
    public static final Map<Long, int[]> menuIds = new HashMap<Long, int[]>();
    public static final Set<Long> copyForbidden = new HashSet<Long>();

    static void clear() {
        accepted.clear();
        menuTexts.clear();
        menuIds.clear();
        copyForbidden.clear();
    }

    @Implementation
    protected static void NativeOnFocusChanged(long view, boolean focus) {
        Engine.log("NativeOnFocusChanged", view, focus);
    }

    @Implementation
    protected static boolean NativeOnKeyPressed(long view, int action, int keyCode, int metaState) {
        Engine.log("NativeOnKeyPressed", view, action, keyCode, metaState);
        return true;
    }

    @Implementation
    protected static boolean NativeOnFilter(long view, String text, int dstart, int dend) {
        Engine.log("NativeOnFilter", view, text, dstart, dend);
        String chars = accepted.get(view);
        if (chars != null) {
            for (int i = 0; i < text.length(); i++) {
                if (chars.indexOf(text.charAt(i)) < 0) return false;
            }
        }
        return true;
    }

    @Implementation
    protected static void NativeOnTextChanged(long view, String text, int start, int before) {
        Engine.log("NativeOnTextChanged", view, text, start, before);
    }

    @Implementation
    protected static void NativePostChanges(long view, int x, int y, int start, int end, int width, int height,
            float left, float top, float right, float bottom, int height1, int height2) {
        Engine.log("NativePostChanges", view, x, y, start, end, width, height, left, top, right, bottom, height1, height2);
    }

    @Implementation
    protected static String[] NativeGetContextMenuItemsText(long view) {
        Engine.log("NativeGetContextMenuItemsText", view);
        return menuTexts.get(view);
    }

    @Implementation
    protected static int[] NativeGetContextMenuItemsID(long view) {
        Engine.log("NativeGetContextMenuItemsID", view);
        return menuIds.get(view);
    }

    @Implementation
    protected static void NativeActionItemClicked(long view, int itemID) {
        Engine.log("UIEdit.NativeActionItemClicked", view, itemID);
    }

    @Implementation
    protected static boolean NativeCanCopy(long view) {
        Engine.log("NativeCanCopy", view);
        return !copyForbidden.contains(view);
    }
}
