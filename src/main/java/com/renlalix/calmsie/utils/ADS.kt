/*
 * Gates full-screen interstitial ads behind a persisted call counter and sends loading and showing
 * to AdMob or Facebook, as Config.INTERSTITIAL_TYPE selects. The two nullable companion fields are
 * the shared state: load callbacks fill them, and the show helpers read them. Because of this,
 * loadInterstitial must run before showInterstitial can succeed. After an ad is shown (AdMob) or
 * dismissed (Facebook), the next one is requested automatically, so one load call keeps an ad
 * ready.
 */
package com.renlalix.calmsie.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.renlalix.calmsie.AdProvider
import com.renlalix.calmsie.Config
import com.renlalix.calmsie.R

class ADS {

    companion object {
        private var fbInterstitialAd: InterstitialAd? = null
        internal var mInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null

        fun showInterstitial(context: Activity) : Boolean {

            val sharedpref = context.getSharedPreferences("showAds", Context.MODE_PRIVATE)
            // The count is read before it is incremented, so calls one to three read 0, 1 and 2
            // and show nothing, and the fourth call reads 3 and tries to show.
            val callCount = sharedpref.getInt("SHOW_INTERSTITIAL_AFTER", 0)

            sharedpref.edit().putInt("SHOW_INTERSTITIAL_AFTER", callCount + 1).apply()

            var didSuccess = false
            // If a show attempt fails, the count is not reset and keeps growing, so every later
            // call tries again until one succeeds.
            if (callCount >= 3) {
                didSuccess = when (Config.INTERSTITIAL_TYPE) {
                    AdProvider.Disable -> {
                        false
                    }
                    AdProvider.Admob -> {
                        showAdmobInterstitial(context)
                    }
                    AdProvider.Facebook -> {
                        showFBInterstitial()
                    }
                }
                if (didSuccess){
                    sharedpref.edit().putInt("SHOW_INTERSTITIAL_AFTER", 0).apply()
                }
            }
            return didSuccess

        }
        private fun showFBInterstitial(): Boolean {
            // The Facebook field is assigned before its load finishes, so a non-null object alone
            // does not mean an ad is ready; isAdLoaded is the real check.
            if (fbInterstitialAd != null && fbInterstitialAd!!.isAdLoaded) {
                fbInterstitialAd!!.show()
                return true
            }
            return false
        }

        private fun showAdmobInterstitial(context: Activity): Boolean {
            // The field is non-null only between onAdLoaded and the show callback, and true means
            // a show was requested, not that it displayed.
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(context)
                return true
            }
            return false
        }

        /**
         * Disable loads nothing, which leaves both fields null so every show attempt returns
         * false.
         */
        fun loadInterstitial(context: Context) {
            when (Config.INTERSTITIAL_TYPE) {
                AdProvider.Admob -> {
                    loadAdmobInterstitial(context)
                }
                AdProvider.Facebook -> {
                    loadFBInterstitial(context)
                }
                AdProvider.Disable -> {
                }
            }
        }


        /**
         * The load is asynchronous; the ad reaches mInterstitialAd only through onAdLoaded, using
         * the unit id from resources.
         */
        fun loadAdmobInterstitial(context: Context) {
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context,
                context.resources.getString(R.string.admob_interstitial_unit),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d("TAG", "Ad failed to load: " + adError.message)
                        // Clearing the field makes showAdmobInterstitial return false until a
                        // later load succeeds.
                        mInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                        Log.d("TAG", "Ad was loaded.")
                        mInterstitialAd = interstitialAd
                        // The callback is attached before the ad can be shown, so the reload in
                        // onAdShowedFullScreenContent always fires.
                        mInterstitialAd!!.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    Log.d("TAG", "Ad was dismissed.")
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError?) {
                                    Log.d("TAG", "Ad failed to show.")
                                }

                                override fun onAdShowedFullScreenContent() {
                                    Log.d("TAG", "Ad showed fullscreen content.")
                                    // A shown AdMob ad object is not reused, so the field is
                                    // cleared before the next load is requested with the same
                                    // context.
                                    mInterstitialAd = null
                                    loadAdmobInterstitial(context)
                                }
                            }
                    }
                }
            )
        }

        private fun loadFBInterstitial(context: Context) {
            // The field is replaced at once with a new, unloaded ad; showFBInterstitial returns
            // false until the SDK reports it loaded.
            fbInterstitialAd = InterstitialAd(
                context,
                context.resources.getString(R.string.interstitial_unit)
            )
            // Create listeners for the Interstitial Ad
            val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad?) {
                    // Interstitial ad displayed callback
                }

                override fun onInterstitialDismissed(ad: Ad?) {
                    // Interstitial dismissed callback: load the next one
                    loadInterstitial(context)
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    // Ad error callback
                }

                override fun onAdLoaded(ad: Ad?) {
                    // Interstitial ad is loaded and ready to be displayed
                }

                override fun onAdClicked(ad: Ad?) {
                    // Ad clicked callback
                }

                override fun onLoggingImpression(ad: Ad?) {
                    // Ad impression logged callback
                }
            }

            // The listener is passed through the load config, and the load runs asynchronously.
            fbInterstitialAd!!.loadAd(
                fbInterstitialAd!!.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
            )
        }

        fun destroyFBInterstitial() {
            // Only destroys the ad; the field keeps its reference.
            fbInterstitialAd?.destroy()
        }

    }
}
