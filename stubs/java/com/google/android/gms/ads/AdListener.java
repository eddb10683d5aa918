/*
 * Stand-in for the mobile ads library (the ad service is not rebuilt): the banner's load events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
