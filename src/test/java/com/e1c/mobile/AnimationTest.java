/*
 * Tests the view animation set against the fake engine that records native calls. Each test
 * launches the app, adds animations to a new view through AnimationSet, samples them at chosen
 * milliseconds after a start time, and checks the view's properties and the NativeOnAnimationEnd
 * calls the engine recorded. view() has to come first in every test because it launches the app.
 * at() samples whatever animation the view holds, so animations are added before any sampling.
 * ends() reads the recorded end calls in the order the engine received them.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.e1c.mobile.anim.AnimationSet;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /**
     * Launches the app with an empty argument and adds a new 100 by 50 view through WidgetsTest's
     * helper, so each test starts from a freshly started app.
     */
    static UIView view() throws Exception {
        Start.launch("");
        return WidgetsTest.add((UIView) UIView.create(0x701), 100, 50);
    }

    /**
     * The 300 is the length the tests rely on: sampling 300 ms after the start ends a run. The
     * handle is the value the engine later receives in NativeOnAnimationEnd.
     */
    static void add(UIView v, Animation a, int repeat, boolean reverse, int interpolator, long handle) {
        AnimationSet.addAnimation(v, a, 300, 0, repeat, reverse, interpolator, handle);
    }

    static List<String> ends() {
        List<String> list = new ArrayList<String>();
        // Each end call becomes "handle=flag", for example "7=true", in the order the engine was
        // called.
        for (Engine.Call c : Engine.find("NativeOnAnimationEnd")) list.add(c.arg(0) + "=" + c.arg(1));
        return list;
    }

    /** The view's animation as the display samples it, ms after t0. */
    static void at(UIView v, long t0, long ms) {
        // The time passed is absolute, so callers add their offset to one shared t0. A fresh
        // Transformation is enough because the tests read the view itself, not the transformation.
        v.getAnimation().getTransformation(t0 + ms, new Transformation());
    }

    @Test
    public void eachKindRunsToItsEndWithTheEnginesValues() throws Exception {
        UIView v = view();
        add(v, AnimationSet.createRotateAnimation(false, 0, 90, v), 0, false, 0, 1);
        add(v, AnimationSet.createAlphaAnimation(false, 1, 0.2f, v), 0, false, 0, 2);
        add(v, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, v), 0, false, 0, 3);
        add(v, AnimationSet.createPositionAnimation(false, 50, 150, 25, 125, v), 0, false, 0, 4);
        add(v, AnimationSet.createBackgroundColorAnimation(false, 0x00000000, 0xFF000000, v), 0, false, 0, 5);
        add(v, AnimationSet.createBorderColorAnimation(false, 0xFF000000, 0xFF00FF00, v), 0, false, 0, 6);
        add(v, AnimationSet.createBoundsAnimation(false, 0, 0, 100, 50, 0, 0, 200, 80, v), 0, false, 0, 7);
        // the engine's model takes the end values at once
        ViewTreeTest.sync(v, true, 0xFF000000, 0xFF00FF00, 1, 200, 80, 150, 125, 90, 2, 0.2f, null);

        long t0 = SystemClock.uptimeMillis();
        // The first sample fixes the start of each Android animation at t0, so the later offsets
        // are measured from it.
        at(v, t0, 0);
        at(v, t0, 150);
        // With interpolator 0 the values are linear at half time (150 of 300 ms): position 50 to
        // 150 gives 100, background alpha 0 to 255 gives 127, and width 100 to 200 gives 150.
        assertEquals(100f, v.positionX, 0);
        assertEquals(127, v.getBackgroundColor() >>> 24);
        assertEquals(150f, v.boundsWidth, 0);

        at(v, t0, 300);
        // At 300 ms every run has ended and left the set. The ends are reported newest first,
        // handles 7 down to 1, each with true.
        assertTrue(((AnimationSet) v.getAnimation()).isEmpty());
        assertEquals("[7=true, 6=true, 5=true, 4=true, 3=true, 2=true, 1=true]", ends().toString());
        // After the end the view keeps the end values, which match what the engine's model was
        // given by sync.
        assertEquals(90f, v.getRotation(), 0);
        assertEquals(0.2f, v.getAlpha(), 0);
        assertEquals(2f, v.getScaleY(), 0);
        assertEquals(150f, v.positionX, 0);
        assertEquals(0xFF000000, v.getBackgroundColor());
        assertEquals(0xFF00FF00, v.getBorderColor());
        assertEquals(200, v.getWidth());
    }

    @Test
    public void replacedOrRemovedRepeatReverseAndInterpolators() throws Exception {
        UIView v = view();
        add(v, AnimationSet.createPositionAnimation(false, 50, 150, 25, 25, v), 1, true, 1, 11);
        add(v, AnimationSet.createAlphaAnimation(false, 1, 0, v), 0, false, 4, 12);
        add(v, AnimationSet.createPositionAnimation(true, 0, 250, 0, 25, v), 1, true, 1, 13);
        // Adding the second position animation (handle 13) replaces handle 11, and the engine
        // hears 11 with false at once.
        assertEquals("[11=false]", ends().toString());
        // Removing returns the removed animation's handle. A second removal finds nothing and
        // returns 0.
        assertEquals(12L, AnimationSet.removeAlphaAnimation(v));
        assertEquals(0L, AnimationSet.removeAlphaAnimation(v));
        add(v, AnimationSet.createScaleAnimation(false, 1, 0.5f, 1, 0.5f, v), 0, false, 0, 14);
        assertEquals(14L, AnimationSet.removeScaleAnimation(v));
        // removed, they leave the view as it was before them
        assertEquals("1.0 1.0", v.getAlpha() + " " + v.getScaleX());

        // accelerating there and back again: a quarter of the way at half time, the start again at the end
        long t0 = SystemClock.uptimeMillis();
        at(v, t0, 0);
        at(v, t0, 150);
        // A second run follows because repeat is 1 and reverse is true. At 450 ms, halfway through
        // that backward run, the same value 100 comes back.
        assertEquals(100f, v.positionX, 0);
        at(v, t0, 300);
        // Sampling the turning point twice neither ends nor restarts the run: handle 13 is
        // reported only at 600 ms, after its one repeat.
        at(v, t0, 300);
        at(v, t0, 450);
        assertEquals(100f, v.positionX, 0);
        at(v, t0, 600);
        // The removed alpha and scale animations (12 and 14) report no end to the engine.
        assertEquals("[11=false, 13=true]", ends().toString());

        // The sigmoid interpolator maps 0.525 to 0.825 within 1e-4, and an input past 1, such as
        // 2, is held at 1.
        assertEquals(0.825f, new AnimationSet.SigmoidInterpolator().getInterpolation(0.525f), 1e-4);
        assertEquals(1f, new AnimationSet.SigmoidInterpolator().getInterpolation(2f), 0);
    }

    @Test
    public void frameAnimationKeepsRunningAfterADrawnFrameAndASync() throws Exception {
        UIView v = view();
        Bitmap[] frames = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            frames[i] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        }
        // The sync hands the view three 4 by 4 frames, each with 100 in the matching int array.
        v.doSync(false, false, false, false, false, 0, 0, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0,
                false, 0, false, 1, 1, false, 1, true, frames, new int[] {100, 100, 100}, false, 0, 0, 0, 4, 4,
                false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0, false, false);
        // The drawn frame starts the frame animation. The sync that follows must not remove it.
        ViewTreeTest.frame(App.sActivity);
        ViewTreeTest.sync(v, true, 0xFF808080, -1, 0, 0, 0, -1, 0, 0, 1, 1, null);
        assertNotNull(v.getAnimation());

        // the frames change with time from where the drawn frame started them
        long t0 = ((AnimationSet) v.getAnimation()).getAnimations().get(0).getStartTime();
        // With 100 for each frame, 150 ms falls within the second frame's span (100 to 200) and
        // 250 ms within the third's.
        at(v, t0, 150);
        assertSame(frames[1], v.contentImage.drawable);
        at(v, t0, 250);
        assertSame(frames[2], v.contentImage.drawable);
    }
}
