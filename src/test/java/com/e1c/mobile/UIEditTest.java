/*
 * Tests the engine's text field in the app's form: input through an InputConnection, the length
 * limit and the engine's filter, keys and the copy shortcut, the long-press menu, and fling
 * scrolling. field() creates the view through UIEdit's private static create(long) by reflection
 * with handle H, puts it under the root, syncs its frame and edit settings, and draws a frame
 * before the test starts. ShadowUIEdit's static maps keyed by H set what the engine answers, such
 * as the accepted characters, whether copying is forbidden and the menu items.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import engine.Engine;
import engine.ShadowUIEdit;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class UIEditTest {

    /**
     * 0x301 is 769, the handle seen in the engine call logs such as NativeOnFocusChanged(769,
     * true).
     */
    static final long H = 0x301;

    /** Starts the app and puts an engine text field (multi-line or not) into the engine's form. */
    static UIEdit field(String text, int maxLength, boolean multiLine) throws Exception {
        App app = Start.launch("").get();
        UIView root = (UIView) Engine.root;
        ViewTreeTest.sync(root, true, 0xFFFFFFFF, -1, 0, 0, 0, -1, 0, 0, 1, 1, null);
        Method create = UIEdit.class.getDeclaredMethod("create", long.class);
        create.setAccessible(true);
        // create is static, so invoke takes a null receiver.
        UIEdit e = (UIEdit) create.invoke(null, H);
        root.doSyncChildren(new IView[] {e});
        // The field is 200 by 40 and placed at (100, 20).
        ViewTreeTest.sync(e, true, -1, -1, 0, 200, 40, 100, 20, 0, 1, 1, null);
        e.doEditSync(true, 0xFF000000, text, Typeface.DEFAULT, 16, false, 0, false, 0, 0, true, maxLength,
                true, true, true, multiLine, false, false, "hint", true, true, false, false, -1, -1, 0, 1, 6);
        ViewTreeTest.frame(app);
        Start.runUntil(() -> true);
        return e;
    }

    static void touch(UIEdit e, int action, long down, long time, float y) {
        // One pointer at x 20; down is when the gesture began and time is this event's time, which
        // together give the drag's speed.
        e.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 20, y, 0));
    }

    @Test
    public void typingFilteringKeysFocusAndEngineMenu() throws Exception {
        UIEdit e = field("abc", 5, false);
        assertTrue(Engine.calls().contains("NativeOnFocusChanged(769, true)"));
        // A single-line field gets Done as its IME action.
        assertEquals(EditorInfo.IME_ACTION_DONE, e.getImeOptions() & EditorInfo.IME_MASK_ACTION);

        // typing at the end: the length limit cuts, the engine sees each edit
        e.setSelection(3);
        InputConnection ic = e.onCreateInputConnection(new EditorInfo());
        // With a limit of 5 after "abc", "de" fits and "f" is cut; the engine is told "de" went in
        // at offset 3 with 0 characters removed.
        ic.commitText("de", 1);
        ic.commitText("f", 1);
        assertEquals("abcde", e.getText().toString());
        assertTrue(Engine.calls().contains("NativeOnTextChanged(769, \"de\", 3, 0)"));
        Start.runUntil(() -> true);
        // Argument 3 of the last NativePostChanges is 5, the text's length after the edits.
        assertEquals(5, Engine.last("NativePostChanges").arg(3));

        // the engine's filter refuses what its input does not accept
        ShadowUIEdit.accepted.put(H, "0123456789");
        // The wait is needed because clearing the text does not finish at once.
        e.setText("", 0, 0);
        Start.runUntil(() -> e.length() == 0);
        ic.commitText("x", 1);
        ic.commitText("12", 1);
        assertEquals("12", e.getText().toString());
        // Each commit passes through NativeOnFilter, so the call before the last one is the
        // refused "x".
        assertEquals("x", Engine.find("NativeOnFilter").get(Engine.find("NativeOnFilter").size() - 2).arg(1));

        // Enter and the IME action go to the engine; copy shortcuts only when the engine allows copying
        Start.runUntil(() -> true);
        Engine.clear();
        e.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.runUntil(() -> true);
        // Enter before the IME and the Done action each come as key 66, KEYCODE_ENTER, with second
        // arguments 0 and 1 in that order.
        assertEquals("[NativeOnKeyPressed(769, 0, 66, 0), NativeOnKeyPressed(769, 1, 66, 0)]", Engine.calls().toString());
        KeyEvent copy = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON);
        e.setSelection(0, 2);
        // With a selection the shortcut is handled; once copying is forbidden for H it returns
        // false and nothing is copied.
        assertTrue(e.onKeyShortcut(KeyEvent.KEYCODE_C, copy));
        ShadowUIEdit.copyForbidden.add(H);
        assertFalse(e.onKeyShortcut(KeyEvent.KEYCODE_C, copy));

        // a long press shows the engine's menu items; a click reaches the engine
        ShadowUIEdit.menuTexts.put(H, new String[] {"&Copy", "&Paste"});
        ShadowUIEdit.menuIds.put(H, new int[] {1, 2});
        long now = SystemClock.uptimeMillis();
        touch(e, MotionEvent.ACTION_DOWN, now, now, 10);
        // Idling past the long-press timeout lets the long press fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActionModeHelper menu = ViewTreeTest.menu(App.sActivity);
        assertEquals("Paste", ((TextView) menu.bar.getChildAt(1)).getText().toString());
        menu.bar.getChildAt(1).performClick();
        // The click reports the item's id, 2, and closes the menu.
        assertEquals(2, Engine.last("UIEdit.NativeActionItemClicked").arg(1));
        assertNull(ViewTreeTest.menu(App.sActivity));
    }

    @Test
    public void quickDragFlingsTheTextAndCancelsTheEnginesTouch() throws Exception {
        // Eight lines in a 40-high field leave room to scroll.
        UIEdit e = field("1\n2\n3\n4\n5\n6\n7\n8", 0, true);
        long t = SystemClock.uptimeMillis();
        int top = e.getScrollY();
        touch(e, MotionEvent.ACTION_DOWN, t, t, 0);
        touch(e, MotionEvent.ACTION_MOVE, t, t + 10, 10);
        touch(e, MotionEvent.ACTION_MOVE, t, t + 20, 25);
        touch(e, MotionEvent.ACTION_UP, t, t + 30, 30);
        // Down at y 0, then 10, 25 and 30 within 30 ms leave the scroller running after the finger
        // lifts, toward a smaller scroll offset.
        assertFalse(e.scroller.isFinished());
        assertTrue(e.scroller.getFinalY() < top);
        List<Object> actions = new ArrayList<Object>();
        for (Engine.Call c : Engine.find("NativeOnTouchEvent")) actions.add(c.arg(1));
        // Action codes 0, 2 and 3 are down, move and cancel: the engine gets only the first move
        // and then a cancel instead of the up once the field takes the gesture.
        assertEquals("[0, 2, 3]", actions.toString());

        // a slow drag, or a pause before lifting the finger, gives no fling
        for (int move : new int[] {1000, 50}) {
            // Each gesture starts a second past the clock, so it begins after the one before.
            t = SystemClock.uptimeMillis() + 1000;
            touch(e, MotionEvent.ACTION_DOWN, t, t, 0);
            // With 1000 the drag is slow; with 50 the finger moves fast but rests 950 ms before
            // lifting.
            touch(e, MotionEvent.ACTION_MOVE, t, t + move, 30);
            touch(e, MotionEvent.ACTION_UP, t, t + 1000, 30);
            assertTrue(e.scroller.isFinished());
        }
    }
}
