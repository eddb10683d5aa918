/*
 * Animates a view's alpha for AnimationSet in two roles. The two-value constructor builds a fade
 * that carries a native handle. The one-value constructor builds a fill-after resting animation
 * that holds a single alpha. mAlpha keeps the last applied alpha so that a following fade can
 * start from it.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class FadeAnimation extends Animation implements NativeAnimation {

	private float fromAlpha;
	private float toAlpha;
	long nativeHandle;
	float mAlpha;

	FadeAnimation(float fromAlpha, float toAlpha) {
		this.fromAlpha = fromAlpha;
		this.mAlpha = fromAlpha;
		this.toAlpha = toAlpha;
		setFillBefore(false);
	}

	@Override
	public void setNativeId(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	public long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * Setting both ends equal makes every frame apply the same alpha.
	 */
	void reset(float alpha) {
		toAlpha = alpha;
		fromAlpha = alpha;
		mAlpha = alpha;
		start();
	}
	/**
	 * nativeHandle stays 0, so finish on a resting fade does nothing.
	 */
	FadeAnimation(float alpha) {
		setFillAfter(true);
		setInterpolator(AnimationSet.linearInterpolator);
		reset(alpha);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, a fade from 0.2 to 1 at interpolated time 0.5 gives 0.6.
		mAlpha = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime;
		t.setAlpha(mAlpha);
	}

	@Override
	public void finish(AnimationSet set, boolean end) {
		// The handle is zeroed afterwards, so a second finish does not report the end again.
		if (nativeHandle != 0) {
			set.applyAlpha();
			UIView.NativeOnAnimationEnd(nativeHandle, end);
			nativeHandle = 0;
		}
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	public int getType() {
		// 1 is the alpha bit in AnimationSet's flags.
		return 1;
	}
}
