/*
 * Stand-in for Google Mobile Ads: an ad size constant with no content.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
