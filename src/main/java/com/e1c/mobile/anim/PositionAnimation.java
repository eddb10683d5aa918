/*
 * Slides a view in a straight line from (startX, startY) to (endX, endY), passing both coordinates
 * to setPosition on every frame and recording them in currentX and currentY. When finished, it has
 * the parent set apply the position and notifies native code once per nonzero native id.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class PositionAnimation extends Animation implements NativeAnimation {
	private float startX, startY;
	private float endX, endY;
	float currentX, currentY;
	IView view;

	long nativeId;
	public void setNativeId(long id) { nativeId = id; }
    public long getNativeId() { return nativeId; }
    
    /**
     * The arguments come as both X values first, then both Y values, which is not the order of the
     * fields.
     */
    public PositionAnimation(float startX, float endX, float startY, float endY, IView view) {
        super();
        this.currentX = this.startX = startX;
        this.currentY = this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.view = view;
        this.setFillBefore(false);
    }

    @Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The assignments inside the call store the values sent; startX 0, endX 100 at time 0.3
		// gives x = 30.
		view.setPosition(currentX = startX
					+ (endX - startX) * interpolatedTime,
				currentY = startY
				+ (endY - startY) * interpolatedTime
		);
	}

	public boolean willChangeTransformationMatrix() {
		return false;
	}

	public boolean hasAlpha() {
		return false;
	}

	public void finish(AnimationSet parent, boolean success) {
		// The id is cleared afterwards so a repeated finish does not call native code again.
		if (nativeId != 0) {
			parent.applyPosition();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	public int getType() {
		return 16;
	}
}
