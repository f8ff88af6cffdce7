/*
 * Lacks the library listener's onAdOpened callback.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (ads are not served here): callbacks that do nothing
 * unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
