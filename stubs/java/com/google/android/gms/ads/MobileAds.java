/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no served version offers with the API
 * this app calls. It serves no real ads: see AdNetwork.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** The stand-in network needs no set-up. */
    public static void initialize(Context context) {}
}
