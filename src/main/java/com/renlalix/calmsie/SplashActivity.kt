/*
 * Shows a fullscreen splash and starts the Audience Network, Mobile Ads and OneSignal SDKs. It
 * then asks ADS to load an interstitial, and after Config.SPLASH_TIME it opens MainActivity and
 * finishes itself a second later. One Handler holds both delayed steps, so onDestroy can drop them
 * together.
 */
package com.renlalix.calmsie

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.onesignal.OneSignal
import com.renlalix.calmsie.activities.MainActivity
import com.renlalix.calmsie.utils.ADS
import com.renlalix.calmsie.utils.StatusBar

class SplashActivity : AppCompatActivity() {

    /**
     * Created on the main thread, so the tasks posted to it run on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        StatusBar.changeStatusBarColor(this, "#0F094A") //Status bar color
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        AudienceNetworkAds.initialize(this)
        MobileAds.initialize(this)

        initializeOneSignal()

        // Starts the interstitial load while the splash is showing.
        ADS.loadInterstitial(this)
        setupSplashIcon()
        setupSplash()
    }

    private fun setupSplashIcon() {
        val simpleLayout = findViewById<LinearLayout>(R.id.simple)
        val animationLayout = findViewById<LinearLayout>(R.id.lottie_animation)
        // Exactly one of the two layouts stays visible.
        when (Config.SPLASH_ICON) {
            SplashIconType.Animation -> {
                simpleLayout.visibility = View.GONE
                animationLayout.visibility = View.VISIBLE
            }
            SplashIconType.SimpleIcon -> {
                animationLayout.visibility = View.GONE
                simpleLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun setupSplash() {
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Delays finish by 1000 ms so the splash stays behind while MainActivity starts.
            handler.postDelayed({
                finish()
            }, 1000)
        }, Config.SPLASH_TIME)
    }

    // A splash left before its time opens nothing.
    override fun onDestroy() {
        // A null token clears both posted runnables, including the pending finish.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun initializeOneSignal() {
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        // The app ID comes from string resources, and initWithContext runs first.
        OneSignal.setAppId(resources.getString(R.string.onesignal_app_id))
    }
}
