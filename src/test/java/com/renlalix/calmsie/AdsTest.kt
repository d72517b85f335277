/*
 * Robolectric tests of ad behaviour. They check when the interstitial is shown, judged by a call
 * count the app keeps in the "showAds" preferences, and whether each screen's banner appears once
 * filled or disappears when loading fails. Ad loads complete on the main looper, so each load is
 * followed by Host.idle.
 */
package com.renlalix.calmsie

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.activities.M3u8PlayerActivity
import com.renlalix.calmsie.activities.MainActivity
import com.renlalix.calmsie.activities.MeditationActivity
import com.renlalix.calmsie.activities.PlayerActivity
import com.renlalix.calmsie.activities.SleepStoriesActivity
import com.renlalix.calmsie.utils.ADS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun host() {
        Host.setUp()
        // The loaded interstitial is static and outlives a test, so each test starts with none.
        ADS.mInterstitialAd = null
    }

    private fun <T : Activity> open(type: Class<T>) = Robolectric.buildActivity(type).setup().get()

    private fun calls(main: Activity) = main.getSharedPreferences("showAds", Context.MODE_PRIVATE).getInt("SHOW_INTERSTITIAL_AFTER", 0)

    @Test
    fun navigationShowsTheInterstitialFromTheFourthCallThenCountsAgain() {
        val main = open(MainActivity::class.java)
        ADS.loadInterstitial(main)
        Host.idle()
        val loaded = ADS.mInterstitialAd
        assertNotNull(loaded)
        val composers = main.findViewById<View>(R.id.bottomLayout).findViewWithTag<View>("1")
        // Each tap on the bottom item tagged "1" counts one call without showing the ad.
        repeat(3) { composers.performClick() }
        assertSame("not shown on calls one to three", loaded, ADS.mInterstitialAd)
        assertEquals(3, calls(main))

        // The fourth call shows the ad, clears it and sets the count back to 0.
        main.findViewById<View>(R.id.meditation_ly).performClick()
        assertNull("shown and cleared", ADS.mInterstitialAd)
        assertEquals(0, calls(main))
        Host.idle()
        assertNotNull("the next one loads", ADS.mInterstitialAd)
        // Right after a show, a further call returns false even though a new ad has loaded.
        assertFalse(ADS.showInterstitial(main))
    }

    @Test
    fun withNoInterstitialLoadedNothingShowsAndTheCountGoesOn() {
        Host.offline()
        val main = open(MainActivity::class.java)
        ADS.loadInterstitial(main)
        Host.idle()
        // Offline the load fails, so no call shows anything, yet every call still adds one to the
        // count.
        repeat(5) { assertFalse(ADS.showInterstitial(main)) }
        assertEquals(5, calls(main))
    }

    @Test
    fun everyScreenShowsItsBannerOnceFilled() {
        for (type in listOf(MainActivity::class.java, ComposersActivity::class.java, MeditationActivity::class.java,
                SleepStoriesActivity::class.java, PlayerActivity::class.java, M3u8PlayerActivity::class.java)) {
            val screen = open(type)
            Host.idle()
            assertEquals(type.simpleName, View.VISIBLE, screen.findViewById<View>(R.id.banner_view).visibility)
            // The filled banner's first child is a TextView reading "Ad" on every screen listed.
            val ad = screen.findViewById<ViewGroup>(R.id.adView).getChildAt(0) as TextView
            assertEquals("Ad", ad.text)
        }
    }

    @Test
    fun aBannerThatFailsToLoadIsGone() {
        Host.offline()
        val screen = open(MeditationActivity::class.java)
        Host.idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.banner_view).visibility)
    }
}
