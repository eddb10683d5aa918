/*
 * Blends a view's border color from a start ARGB value to an end one, channel by channel, and sets
 * the result on the view on every frame. When finished, it has the parent set apply the border
 * color and notifies native code once per nonzero native id.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BorderColorAnimation extends Animation implements NativeAnimation {
	private int startColor, endColor;
	int currentColor;
	IView view;

	long nativeId;
	@Override
	public void setNativeId(long nativeId) { this.nativeId = nativeId; }
	public long getNativeId() { return nativeId; }
	
	public BorderColorAnimation(int startColor, int endColor, IView view) {
		currentColor = this.startColor = startColor;
		this.endColor = endColor;
		this.view = view;
		this.setFillBefore(false);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Alpha uses the unsigned shift so colors with the top bit set give 128..255 rather than a
		// negative value.
		int dA = (this.startColor >>> 24);
		int dR = (this.startColor >> 16 & 0xFF);
		int dG = (this.startColor >> 8 & 0xFF);
		int dB = (this.startColor & 0xFF);
		int eA = (this.endColor >>> 24);
		int eR = (this.endColor >> 16 & 0xFF);
		int eG = (this.endColor >> 8 & 0xFF);
		int eB = (this.endColor & 0xFF);

		// Worked example: red going from 200 to 100 at time 0.25 gives 200 + (-100 * 0.25) = 175.
		int aA = (int)(dA + (eA - dA) * interpolatedTime);
		int aR = (int)(dR + (eR - dR) * interpolatedTime);
		int aG = (int)(dG + (eG - dG) * interpolatedTime);
		int aB = (int)(dB + (eB - dB) * interpolatedTime);
		
		currentColor = Color.argb(aA, aR, aG, aB);
		view.setBorderColor(currentColor);
		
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
		// Resetting the id below makes a repeated finish call skip both the apply and the native
		// callback.
		if (nativeId != 0) {
			parent.applyBorderColor();
			UIView.NativeOnAnimationEnd(nativeId, success);
			nativeId = 0;
		}
	}

	public int getType() {
		return 4;
	}
}
