/*
 * Scales a view around its pivot by writing a scale into the transformation's matrix. X and Y
 * scales move linearly from start to end, and the pivot is multiplied by the pivotScale last
 * passed to the three-argument getTransformation. The three-argument constructor builds a holding
 * animation with start equal to end and fill-after on, and starts it at once; resetScale changes
 * the held scales and restarts it. When finished, it has the parent set apply the scale and
 * notifies native code once per nonzero native id.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/**
 * Scale animation of an IView around its pivot point.
 */
class ViewScaleAnimation extends Animation implements NativeAnimation {
	/**
	 * This is shared static scratch space for all instances, refilled from the view at each frame.
	 */
	static PointF pivot = new PointF();
	private float pivotScale = 1.0f;

	private float startScaleX, endScaleX, startScaleY, endScaleY;
	float currentScaleX, currentScaleY;

	long nativeId;
	public void setNativeId(long id) { nativeId = id; }
    public long getNativeId() { return nativeId; }
	IView view;

	void resetScale(float scaleX, float scaleY) {
		// With start and end equal, every frame produces the same scale until the next reset.
		currentScaleX = startScaleX = endScaleX = scaleX;
		currentScaleY = startScaleY = endScaleY = scaleY;
		start();
	}

	/**
	 * Creates and starts scaling animation that hold scales indefinitely.
	 */
	ViewScaleAnimation(IView view, float scaleX, float scaleY) {
		this.view = view;
		// Fill-after keeps the last scale applied after the animation's time has run out.
		this.setFillAfter(true);
		this.setInterpolator(AnimationSet.linearInterpolator);
		resetScale(scaleX, scaleY);
	}

	/**
	 * @param startScaleX X scale at the beginning
	 * @param endScaleX X scale at the end
	 * @param startScaleY Y scale at the beginning
	 * @param endScaleY Y scale at the end
	 */	  
	ViewScaleAnimation(IView view, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
		super();
		this.view = view;
	    // The arguments arrive as start X, end X, start Y, end Y, so X and Y alternate by axis,
	    // not by start and end.
	    this.startScaleX = startScaleX;
	    currentScaleX = startScaleX;
	    this.endScaleX = endScaleX;
	    this.startScaleY = startScaleY;
	    currentScaleY = startScaleY;
	    this.endScaleY = endScaleY;
	    this.setFillBefore(false);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation, float pivotScale) {
        // This is stored first so the delegated call scales the pivot. It starts at 1 until a
        // caller supplies another value.
        this.pivotScale = pivotScale;
		return getTransformation(currentTime, outTransformation);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// These locals shadow the fields and default to 1, so an axis whose start and end are both
		// 1 is not interpolated.
		float currentScaleX = 1f;
		float currentScaleY = 1f;
		view.getPivot(pivot);
		// Example: X going from 1 to 2 at time 0.5 gives 1.5.
		if (startScaleX != 1f || endScaleX != 1f) {
			currentScaleX = startScaleX + (endScaleX - startScaleX)
					* interpolatedTime;
		}
		if (startScaleY != 1f || endScaleY != 1f) {
			currentScaleY = startScaleY + (endScaleY - startScaleY)
					* interpolatedTime;
		}

		// Pivot (50, 25) with pivotScale 0.5 scales around (25, 12.5). A (0, 0) pivot uses the
		// overload without a pivot.
		if (pivot.x != 0 || pivot.y != 0) {
			t.getMatrix().setScale(currentScaleX, currentScaleY, pivotScale * pivot.x, pivotScale * pivot.y);	
		} else {
			t.getMatrix().setScale(currentScaleX, currentScaleY);
		}
		// The fields take the computed scales only after the matrix has been written.
		this.currentScaleX = currentScaleX;
		this.currentScaleY = currentScaleY;
	}

    public boolean hasAlpha() {
        return false;
    }

	public void finish(AnimationSet parent, boolean success) {
		// The id is cleared below so a repeated finish neither applies the scale again nor calls
		// native code.
		if (nativeId != 0) {
			parent.applyScale();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	public int getType() {
		return 64;
	}
}
