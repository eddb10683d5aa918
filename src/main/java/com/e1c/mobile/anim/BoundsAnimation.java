/*
 * Moves a view's four edges in a straight line from a start rectangle to an end rectangle and
 * calls setBounds with all four current values on every frame. Edges whose start and end are equal
 * are left alone and keep their starting value. When finished, it has the parent set apply the
 * bounds and notifies native code once per nonzero native id.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BoundsAnimation extends Animation implements NativeAnimation {
	private float startLeft, startTop, startRight, startBottom;
	private float endLeft, endTop, endRight, endBottom;
	/**
	 * These start at the start edges and keep the last value applied, so an edge that is never
	 * interpolated still sends its start value.
	 */
	float currentLeft, currentTop, currentRight, currentBottom;
	IView view;

	long nativeId;
	@Override
	public void setNativeId(long nativeId) { this.nativeId = nativeId; }
	public long getNativeId() { return nativeId; }
	
    public BoundsAnimation(float startLeft, float startTop, float startRight,
            float startBottom, float endLeft, float endTop, float endRight,
            float endBottom, IView view) {
        super();
        this.currentLeft = this.startLeft = startLeft;
        this.currentTop = this.startTop = startTop;
        this.currentRight = this.startRight = startRight;
        this.currentBottom = this.startBottom = startBottom;
        this.endLeft = endLeft;
        this.endTop = endTop;
        this.endRight = endRight;
        this.endBottom = endBottom;
        this.view = view;
        this.setFillBefore(false);
    }

	/**
	 * Any call, including one made on this object by a containing set, leaves fill-after at its
	 * current value.
	 */
	@Override
	public void setFillAfter(boolean fillAfter) {
		// fill-after is deliberately ignored for bounds animations
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: left going from 10 to 50 at time 0.25 becomes 10 + 40 * 0.25 = 20.
		if (startLeft != endLeft) {
			currentLeft = (startLeft + (endLeft - startLeft) * interpolatedTime);
		}
		if (startTop != endTop) {
			currentTop = (startTop + (endTop - startTop) * interpolatedTime);
		}
		if (startRight != endRight) {
			currentRight = (startRight + (endRight - startRight)
					* interpolatedTime);
		}
		if (startBottom != endBottom) {
			currentBottom = (startBottom + (endBottom - startBottom)
					* interpolatedTime);
		}
		// All four edges are passed together, including edges that did not move.
		view.setBounds(currentLeft, currentTop, currentRight, currentBottom);

	}

    public boolean willChangeTransformationMatrix() {
	    return false;
    }

    public boolean hasAlpha() {
        return false;
    }
    
    public void finish(AnimationSet parent, boolean success) {
        // The guard and reset below make sure native code hears about the end at most once per id.
        if (nativeId != 0) {
            parent.applyBounds();
            UIView.NativeOnAnimationEnd(nativeId, success);
            nativeId = 0;
        }
    }

    public int getType() {
        return 8;
    }
}
