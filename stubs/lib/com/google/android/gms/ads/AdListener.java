/*
 * Stand-in for Google Mobile Ads: never has an ad, so no callback is ever made.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Called when an ad is closed; never called here. */
    public void onAdClosed() {
    }
}
