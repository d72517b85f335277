/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no served version offers with the API
 * this app calls. It serves no real ads: see AdNetwork.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
