package com.e1c.mobile.anim;

/**
 * Animation that can be integrated with other animation when run
 */
interface NativeAnimation {
	void setNativeId(long nativeId);
	void finish(AnimationSet parent, boolean success);
	/**
	 * Each implementing class returns a different single-bit value.
	 */
	int getType();
	boolean hasAlpha();
}
