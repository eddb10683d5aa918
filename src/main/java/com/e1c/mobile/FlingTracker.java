package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Tracks the speed of UIEdit's own scrolling from the movements between touch events.
 */
class FlingTracker {

	FlingTracker(ViewConfiguration configuration) {
	}

	void reset(long eventTime) {
	}

	void addMovement(long eventTime, float dx, float dy) {
	}

	float getVelocityX() {
		return 0;
	}

	float getVelocityY() {
		return 0;
	}

	void stop() {
	}
}
