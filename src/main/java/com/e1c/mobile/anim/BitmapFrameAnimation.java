/*
 * Cycles a UIView's content image through bitmap frames, each shown for its own duration,
 * repeating without end and starting itself in the constructor. The constructor turns the
 * per-frame durations into running end times and uses their total as the animation length. Each
 * frame then picks the first frame whose end time is not before the elapsed time.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class BitmapFrameAnimation extends Animation implements NativeAnimation {
	int currentFrame;
	int[] frameEnds; // cumulative sum
	Bitmap[] frames;
	UIView targetView;

	/**
	 * The id is discarded and finish is empty, so this animation never reports its end to native
	 * code.
	 */
	public void setNativeId(long nativeId) { return; }
	
	BitmapFrameAnimation(UIView view, Bitmap[] frames, int[] frameEnds) {
		this.targetView = view;
		this.frames = frames;
		this.frameEnds = frameEnds;
		this.setFillAfter(false);
		this.setStartOffset(0);
		this.setRepeatCount(Animation.INFINITE);
		this.setRepeatMode(Animation.RESTART);
		this.setInterpolator(AnimationSet.linearInterpolator);
		// The caller's array is rewritten in place: durations [100, 200, 50] become end times
		// [100, 300, 350], with a duration of 350.
		int duration = 0; 
		for (int i = 0; i < frameEnds.length; i++) {
			duration += frameEnds[i];
			frameEnds[i] = duration;
		}
		this.setDuration(duration);
		start();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int choosenTime = (int)(getDuration() * interpolatedTime);
		int i;
		// With ends [100, 300, 350], a time of 150 passes index 0 and stops at index 1.
		for (i = 0; i < frameEnds.length && frameEnds[i] < choosenTime; i++) {}
		// The image is replaced only when the chosen frame differs from the one last shown.
		if (i != currentFrame) {
			targetView.setContentImage(frames[currentFrame=i]);
		}
	}

	@Override
	public void finish(AnimationSet parent, boolean success) {
	}

    public boolean willChangeBounds() {
        return false;
    }
    
    public boolean willChangeTransformationMatrix() {
	    return false;
    }

    public boolean hasAlpha() {
        return true;
    }
    
    public int getType() {
        return 0x2000;
    }
}
