/*
 * Rotates a view by writing a rotation into the transformation's matrix, not through a view
 * setter. The angle moves linearly from start to end, around the view's pivot multiplied by
 * pivotScale, or around the origin when the pivot is (0, 0). The two-argument constructor builds a
 * holding animation with start equal to end and fill-after on, and starts it at once; resetAngle
 * later changes the held angle and restarts it.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class RotationAnimation extends Animation implements NativeAnimation {
	/**
	 * This one static point is shared by every instance as scratch space and is refilled from the
	 * view at each frame.
	 */
	static PointF pivot = new PointF();
	private float pivotScale = 1.0f;
	private float startAngle, endAngle; 
	IView view;
	float currentAngle;

	long nativeId;
	public void setNativeId(long id) { nativeId = id; }
	public long getNativeId() { return nativeId; }
	
	void resetAngle(float toAngle) {
		// With start and end equal, every later frame yields toAngle whatever the time.
		endAngle = startAngle = currentAngle = toAngle;
		start();
	}
	
	/**
	 * Creates and starts rotation animation that hold rotation angle indefinitely.
	 */
	RotationAnimation(IView view, float endAngle) {
		this.view = view;
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		resetAngle(endAngle);
	}
	
	/**
	 * @param startAngle angle at the beginning
	 * @param endAngle angle at the end
	 */
	RotationAnimation(IView view, float startAngle, float endAngle) {
		this.view = view;
		currentAngle = this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.setFillBefore(false);
	}

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float pivotScale) {
        // This is stored before delegating so that applyTransformation scales the pivot. Calls to
        // the two-argument getTransformation reuse the last value, which starts at 1.
        this.pivotScale = pivotScale;
        return getTransformation(currentTime, outTransformation);
    }
    
    @Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: 0 to 90 degrees at time 0.5 gives 45.
		float angle = startAngle + (endAngle - startAngle) * interpolatedTime;
		view.getPivot(pivot);
		// Pivot (20, 10) with pivotScale 2 rotates around (40, 20). A (0, 0) pivot uses the
		// overload without a pivot.
		if (pivot.x != 0 || pivot.y != 0) {
			t.getMatrix().setRotate(angle, pivot.x * pivotScale, pivot.y * pivotScale);
		} else {
			t.getMatrix().setRotate(angle);
		}
		currentAngle = angle;
	}

	public boolean hasAlpha() {
		return false;
	}

	public void finish(AnimationSet parent, boolean success) {
		// Reset below keeps the native end notification to a single call per id.
		if (nativeId != 0) {
			parent.applyRotation();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	public int getType() {
		return 32;
	}
}
