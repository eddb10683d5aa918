/*
 * Fades a view's background from one ARGB color to another by blending each 8-bit channel on its
 * own with the interpolated time, then pushing the blended color to the view and keeping it in
 * currentColor. When finished, it has the parent set apply the background color and reports the
 * end to native code once per nonzero native id.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

/**
 * IView animation that interpolates the background color and applies it on every frame
 */
class BackgroundColorAnimation extends Animation implements NativeAnimation {

	private int startColor, endColor;
	int currentColor;
	IView view;

	long nativeId;
	@Override
	public void setNativeId(long id) {
		nativeId = id;
	}

	public long getNativeId() {
		return nativeId;
	}

	public BackgroundColorAnimation(int startColor, int endColor, IView view) {
		super();
		currentColor = this.startColor = startColor;
		this.endColor = endColor;
		this.view = view;
		this.setFillBefore(false);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The unsigned shift keeps alpha in 0..255 when its top bit is set: for 0x80FF0000, >>> 24
		// gives 128 where >> 24 would give -128. The other channels are masked with 0xFF instead.
		int dA = (this.startColor >>> 24);
		int dR = (this.startColor >> 16 & 0xFF);
		int dG = (this.startColor >> 8 & 0xFF);
		int dB = (this.startColor & 0xFF);
		int eA = (this.endColor >>> 24);
		int eR = (this.endColor >> 16 & 0xFF);
		int eG = (this.endColor >> 8 & 0xFF);
		int eB = (this.endColor & 0xFF);

		// The cast truncates, so alpha going from 0 to 255 is 127 at time 0.5, not 128.
		int aA = (int)(dA + (eA - dA) * interpolatedTime);
		int aR = (int)(dR + (eR - dR) * interpolatedTime);
		int aG = (int)(dG + (eG - dG) * interpolatedTime);
		int aB = (int)(dB + (eB - dB) * interpolatedTime);

		currentColor = Color.argb(aA, aR, aG, aB);
		view.setBackgroundColor(currentColor);

	}

    public boolean willChangeTransformationMatrix() {
	    return false;
    }
    
    public boolean willChangeBounds() {
        return ! UIView.fixedBounds;
    }
	
    public boolean hasAlpha() {
        return true;
    }

	public void finish(AnimationSet parent, boolean success) {
		// Clearing nativeId after the callback turns any later finish call into a no-op.
		if (nativeId != 0) {
			parent.applyBackgroundColor();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	public int getType() {
		return 2;
	}
}
