/*
 * Tests the engine's view tree under Robolectric. sync packs a few settings into UIView.doSync's
 * long argument list, frame draws the whole window once, and menu reads App's private action-mode
 * helper by reflection. The first test builds a root with a plain child and a text child and
 * checks layout, colours, transforms, the touch and draw callbacks, and the context menu with a
 * click and Back. The second draws StretchBitmapDrawer in native graphics mode and samples pixels.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {

    /** The engine's doSync in UIView's slots; -1 colours, 0 sizes, x -1 and 0/1 values mean no change. */
    static void sync(IView v, boolean touch, int back, int border, int borderWidth, float w, float h,
            float x, float y, float angle, float scale, float alpha, Object content) {
        // Only a Bitmap content has a size; other content passes 0 by 0.
        int cw = content instanceof Bitmap ? ((Bitmap) content).getWidth() : 0;
        int ch = content instanceof Bitmap ? ((Bitmap) content).getHeight() : 0;
        // Each setting travels with a flag: border when border != -1, background when back != -1,
        // size when w > 0, position when x >= 0, rotation when angle != 0, scale (the same for x
        // and y) when != 1, alpha when != 1 and content when non-null.
        v.doSync(true, touch, true, true, border != -1, border, borderWidth, false, 0, back != -1, back,
                w > 0, 0, 0, w, h, x >= 0, x, y, angle != 0, angle, scale != 1, scale, scale, alpha != 1, alpha,
                content != null, content, null, false, 0, 0, 0, cw, ch, false, 0, 0, 0, 0, false, 0, false, false,
                false, 0, 0, false, false);
    }

    /** One frame of the screen, as the device draws it. */
    static void frame(App app) {
        View decor = app.getWindow().getDecorView();
        // Drawing into a bitmap the size of the decor view runs every view's onDraw, which is what
        // makes the NativeOnDraw calls.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The buttons of App's action mode, or null when none is shown. */
    static ActionModeHelper menu(App app) throws Exception {
        Field f = App.class.getDeclaredField("actionModeHelper");
        f.setAccessible(true);
        ActionModeHelper helper = (ActionModeHelper) f.get(app);
        // The helper stays set after dismissal, so whether its popup is showing decides the
        // result.
        return helper != null && helper.popup.isShowing() ? helper : null;
    }

    @Test
    public void engineBuildsSyncsTouchesDrawsAndShowsContextMenu() throws Exception {
        App app = Start.launch("").get();
        UIView root = (UIView) Engine.root;
        UIView child = (UIView) UIView.create(0x201);
        UIView text = (UIView) UIText.create(0x202);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        sync(root, true, 0xFFFFFFFF, -1, 0, 0, 0, -1, 0, 0, 1, 1, null);
        root.doSyncChildren(new IView[] {child, text});
        // The child is 100 by 50 at (60, 40), rotated 30, scaled 2, half transparent, red with a
        // 2-pixel blue border, and showing the image.
        sync(child, true, 0xFFFF0000, 0xFF0000FF, 2, 100, 50, 60, 40, 30, 2, 0.5f, image);
        // The text child takes no touches and is 80 wide, which the draw call reports below.
        sync(text, false, -1, -1, 0, 80, 20, 200, 200, 0, 1, 1, null);

        assertEquals(2, root.getChildCount());
        assertEquals(100, child.getWidth());
        // x 60 with width 100 gives a translation of 10, that is 60 - 100 / 2, so x places the
        // view's centre.
        assertEquals(10f, child.getTranslationX(), 0);
        assertEquals(0xFFFF0000, ((GradientDrawable) child.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF0000FF, child.getBorderColor());
        assertEquals(30f, child.getRotation(), 0);
        assertEquals(2f, child.getScaleX(), 0);
        assertEquals(0.5f, child.getAlpha(), 0);
        assertSame(image, child.contentImage.drawable);
        text.setVisible(false);
        // Hiding makes the view INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, text.getVisibility());
        text.setVisible(true);

        // a finger on the child's centre reaches the engine in screen coordinates less the status bar
        int[] at = new int[2];
        root.getLocationInWindow(at);
        assertEquals(0, at[1]); // no action bar above the form
        long now = SystemClock.uptimeMillis();
        // Dispatching through the decor view lets normal hit-testing find the child under the
        // point.
        app.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 60, at[1] + 40, 0));
        Engine.Call touch = Engine.last("NativeOnTouchEvent");
        assertEquals(0x201L, touch.arg(0));
        // Index 0 of argument 6 holds the y: with at[1] at 0, that is 40 minus the status bar
        // height.
        assertEquals(at[1] + 40f - Utils.getStatusBarHeight(), ((float[]) touch.arg(6))[0], 0);

        frame(app);
        Engine.Call draw = Engine.last("NativeOnDraw");
        // The last drawn view is the text child, whose width of 80 is argument 2.
        assertEquals(0x202L, draw.arg(0));
        assertTrue(draw.arg(1) instanceof GraphicsImpl);
        assertEquals(80, draw.arg(2));

        // context menu: the labels as buttons, a click reaches the engine once, Back dismisses
        root.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {7, 8}, new int[] {10, 100, 50, 120});
        ActionModeHelper menu = menu(app);
        assertEquals("Paste", ((TextView) menu.bar.getChildAt(1)).getText().toString());
        menu.bar.getChildAt(1).performClick();
        // The click reaches the engine once, with "Paste"'s id 8.
        assertEquals("[NativeActionItemClicked(256, 8)]", Engine.find("NativeActionItemClicked").toString());
        assertNull(menu(app));
        // The click also clears the root's actionMode.
        assertNull(root.actionMode);

        // A menu without a rectangle is accepted and shows one button for its one label.
        root.showContextMenu(new String[] {"Copy"}, new int[] {7}, null);
        assertEquals(1, menu(app).bar.getChildCount());
        app.onBackPressed();
        assertEquals(-1, Engine.last("NativeActionItemClicked").arg(1));
        assertNull(menu(app));
        // Back only closes the menu, reported as item -1, and is not passed on to the engine as
        // NativeOnBack.
        assertFalse(Engine.called("NativeOnBack"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentImageDrawsEachModesPartAndTint() throws Exception {
        // A 200 by 200 red bitmap with its bottom-right quarter blue.
        Bitmap quarters = GraphicsTest.solid(200, 200, 0xFFFF0000);
        new Canvas(quarters).drawRect(100, 100, 200, 200, GraphicsTest.paint(0xFF0000FF));
        StretchBitmapDrawer image = new StretchBitmapDrawer();
        image.setBitmap(quarters);
        Bitmap out = GraphicsTest.solid(100, 100, 0);
        StringBuilder seen = new StringBuilder();
        for (int mode : new int[] {8, 11, 1}) { // top left, bottom right, fit
            image.drawWithScaleMode(new Canvas(out), 100, 100, mode, null, 0);
            seen.append(Integer.toHexString(out.getPixel(25, 25))).append(Integer.toHexString(out.getPixel(75, 75))).append(' ');
        }
        // Sampling (25, 25) and (75, 75) of the 100 by 100 output: top left shows only the red
        // quarter, so both are red; bottom right shows only the blue one; fit shrinks the whole
        // bitmap, so red then blue.
        assertEquals("ffff0000ffff0000 ff0000ffff0000ff ffff0000ff0000ff ", seen.toString());

        // a nine-patch tinted once is drawn untinted without a filter
        StretchBitmapDrawer patch = new StretchBitmapDrawer();
        patch.setPadding(1, 3, 1, 3);
        patch.setBitmap(GraphicsTest.solid(4, 4, 0xFFFFFFFF));
        // Mode 0 with the green SRC_IN filter paints the centre green.
        patch.drawWithScaleMode(new Canvas(out), 100, 100, 0, new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), 0);
        assertEquals(0xFF00FF00, out.getPixel(50, 50));
        patch.drawWithScaleMode(new Canvas(out), 100, 100, 0, null, 0);
        // Drawn again with no filter, the centre is white again, so the earlier filter is not
        // kept.
        assertEquals(0xFFFFFFFF, out.getPixel(50, 50));
    }
}
