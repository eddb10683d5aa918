/*
 * Stand-in for the mobile ads library (the ad service is not rebuilt). A smart banner is as wide as
 * the space it gets, and 32, 50 or 90 dp high by the screen's height in dp (up to 400, up to 720,
 * above).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
