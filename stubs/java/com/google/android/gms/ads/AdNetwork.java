/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no served version offers with the API
 * this app calls. It serves no real ads: see AdNetwork.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/** Stands for the ad network: with a connected network every request is filled, else it fails. */
public final class AdNetwork {
    public interface Result {
        void filled();
        void failed(LoadAdError error);
    }

    private AdNetwork() {}

    /** Answers on the main thread, after the caller has returned, as the real network does. */
    public static void request(Context context, Result result) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) result.filled();
            else result.failed(new LoadAdError(2, "Network error", "com.google.android.gms.ads"));
        });
    }
}
