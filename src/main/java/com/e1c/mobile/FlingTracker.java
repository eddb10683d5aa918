package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Tracks the speed of UIEdit's own scrolling from the movements between touch events.
 */
class FlingTracker {

	// Only the movements of the last 100 ms count towards the speed.
	static final long HORIZON = 100;
	/**
	 * The last 20 movements are kept, and when the buffer is full the oldest is shifted out.
	 */
	static final int HISTORY = 20;

	private final float minVelocity;
	private final float maxVelocity;
	private final long[] startTimes = new long[HISTORY];
	private final long[] endTimes = new long[HISTORY];
	private final float[] movesX = new float[HISTORY];
	private final float[] movesY = new float[HISTORY];
	private int count;
	private long lastTime;

	FlingTracker(ViewConfiguration configuration) {
		minVelocity = configuration.getScaledMinimumFlingVelocity();
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Starts a new gesture at eventTime, forgetting the earlier movements.
	 */
	void reset(long eventTime) {
		count = 0;
		lastTime = eventTime;
	}

	/**
	 * Adds the movement dx, dy made since the previous event.
	 */
	void addMovement(long eventTime, float dx, float dy) {
		// After the shift, count is 19, so the new movement goes into the last slot.
		if (count == HISTORY) {
			count--;
			System.arraycopy(startTimes, 1, startTimes, 0, count);
			System.arraycopy(endTimes, 1, endTimes, 0, count);
			System.arraycopy(movesX, 1, movesX, 0, count);
			System.arraycopy(movesY, 1, movesY, 0, count);
		}
		// Each movement spans the time from the previous event, or from reset, to this one.
		startTimes[count] = lastTime;
		endTimes[count] = eventTime;
		movesX[count] = dx;
		movesY[count] = dy;
		count++;
		lastTime = eventTime;
	}

	/**
	 * Speed in pixels per second: 0 below the minimum fling speed, at most the maximum.
	 */
	float getVelocityX() {
		return velocity(movesX);
	}

	float getVelocityY() {
		return velocity(movesY);
	}

	private float velocity(float[] moves) {
		if (count == 0) {
			return 0;
		}
		long end = endTimes[count - 1];
		long start = end;
		float distance = 0;
		// Walks back from the newest movement while each one ended within HORIZON of it, summing
		// distance and taking start from the oldest one counted. For example, three moves of 8 px
		// over 0 to 48 ms give 24 * 1000 / 48 = 500 px/s.
		for (int i = count - 1; i >= 0 && end - endTimes[i] <= HORIZON; i--) {
			distance += moves[i];
			start = startTimes[i];
		}
		// Movements that all share one timestamp give 0 instead of a division by zero.
		if (end <= start) {
			return 0;
		}
		float v = distance * 1000 / (end - start);
		if (Math.abs(v) < minVelocity) {
			return 0;
		}
		return Math.max(-maxVelocity, Math.min(maxVelocity, v));
	}

	/**
	 * Ends the gesture; no speed is reported until new movements come.
	 */
	void stop() {
		count = 0;
	}
}
