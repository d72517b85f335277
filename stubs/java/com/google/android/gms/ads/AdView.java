/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which no served version offers with the API
 * this app calls. It serves no real ads: see AdNetwork.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: once filled it shows a plain box with the word "Ad". */
public class AdView extends FrameLayout {
    private AdListener adListener = new AdListener() {};

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener listener) { adListener = listener; }

    /**
     * Unlike the SDK, this needs no ad size or unit id first, and the request is ignored.
     */
    public void loadAd(AdRequest request) {
        AdNetwork.request(getContext(), new AdNetwork.Result() {
            public void filled() {
                removeAllViews();
                TextView box = new TextView(getContext());
                box.setText("Ad");
                box.setGravity(Gravity.CENTER);
                box.setTextColor(Color.BLACK);
                box.setBackgroundColor(Color.LTGRAY);
                addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                adListener.onAdLoaded();
            }

            public void failed(LoadAdError error) {
                adListener.onAdFailedToLoad(error);
            }
        });
    }
}
