/*
 * Stand-in for Google Mobile Ads: never has an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Does nothing: there is no ad service to start. */
    public static void initialize(Context context, String applicationId) {
    }
}
