/*
 * Starts SplashActivity under Robolectric and steps the main looper's clock through
 * Config.SPLASH_TIME. It checks that the icon view shown follows Config.SPLASH_ICON, that
 * OneSignal holds the app id, and that the interstitial is loaded before MainActivity is started.
 * The activity must finish exactly 1000 ms after that start.
 */
package com.renlalix.calmsie

import android.os.Looper
import android.view.View
import com.onesignal.OneSignal
import com.renlalix.calmsie.activities.MainActivity
import com.renlalix.calmsie.utils.ADS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Reads a private field by reflection; owner is null for a static field.
     */
    private fun field(type: Class<*>, name: String, owner: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun splashInitialisesServicesThenOpensMainAndFinishes() {
        // ADS.mInterstitialAd is static, so it is cleared first; that way the check below proves
        // this splash loaded it.
        ADS.mInterstitialAd = null
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        val animation = Config.SPLASH_ICON == SplashIconType.Animation
        assertEquals(if (animation) View.VISIBLE else View.GONE, splash.findViewById<View>(R.id.lottie_animation).visibility)
        assertEquals(if (animation) View.GONE else View.VISIBLE, splash.findViewById<View>(R.id.simple).visibility)
        // OneSignal holds the app id until its remote parameters arrive.
        val delayed = field(OneSignal::class.java, "delayedInitParams", null)!!
        assertEquals(splash.getString(R.string.onesignal_app_id), field(delayed.javaClass, "appId", delayed))

        // The SDKs' set-up moves the host's clock a little while the splash starts: allow 100 ms.
        looper.idleFor(Duration.ofMillis(Config.SPLASH_TIME - 100))
        assertNotNull("interstitial loaded during the splash", ADS.mInterstitialAd)
        assertNull(shadowOf(splash).nextStartedActivity)

        // The last 100 ms reach SPLASH_TIME, when MainActivity is started.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // Finishing comes 1000 ms after MainActivity starts: not yet at 900 ms, done at 1000 ms.
        looper.idleFor(Duration.ofMillis(900))
        assertFalse(splash.isFinishing)
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(splash.isFinishing)
    }
}
