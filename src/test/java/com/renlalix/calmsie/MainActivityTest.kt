/*
 * Robolectric tests of the home screen. They cover a background video from a raw resource, a
 * looping harbour sound started once the video is prepared, a mute toggle kept in the "pref"
 * preferences, the bottom bar and drawer menu that open the other screens, and call-state handling
 * for the sound. The sound player is read by reflection from the private videoSoundPlayer field,
 * and videoReady fires the VideoView's prepared listener by hand.
 */
package com.renlalix.calmsie

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.activities.MainActivity
import com.renlalix.calmsie.activities.MeditationActivity
import com.renlalix.calmsie.activities.SleepStoriesActivity
import com.renlalix.calmsie.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun host() = Host.setUp()

    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main by lazy { controller.get() }
    private val sound get() = Host.field<MediaPlayer>(main, "videoSoundPlayer")
    /**
     * Resource id the mute icon drawable was inflated from.
     */
    private val muteIcon get() = shadowOf(main.findViewById<ImageView>(R.id.mute_icon).drawable).createdFromResId
    private val muted get() = main.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean(Constants.videoSoundMuteKey, false)

    private fun videoReady() {
        shadowOf(main.findViewById<VideoView>(R.id.bg_video)).onPreparedListener.onPrepared(MediaPlayer())
    }

    private fun tap(tag: String) = main.findViewById<View>(R.id.bottomLayout).findViewWithTag<View>(tag).performClick()

    private fun menu(id: Int) = main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    private fun started() = shadowOf(main).nextStartedActivity

    // The host draws no frames: stand for them, as the drawer slides in computeScroll.
    private fun frames() = repeat(40) { Host.idle(16); main.findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll() }

    @Test
    fun homePlaysTheRawVideoThenLoopsTheHarbourSound() {
        val path = shadowOf(main.findViewById<VideoView>(R.id.bg_video)).videoPath
        val id = path.removePrefix("android.resource://${main.packageName}/").toInt()
        // The video path must end in one of these two resource ids and name a raw resource.
        assertTrue(id == 2131820567 || id == 2131820568)
        assertEquals("raw", main.resources.getResourceTypeName(id))
        // The still image covers the video until it is prepared, then turns invisible.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.video_iv).visibility)

        videoReady()
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.video_iv).visibility)
        assertEquals(DataSource.toDataSource("android.resource://${main.packageName}/${R.raw.a_harbour}"), shadowOf(sound).dataSource)
        assertTrue(sound.isPlaying && sound.isLooping)
        controller.pause().stop().destroy()
        // Pausing, stopping and destroying the screen leave the sound player released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)
    }

    @Test
    fun muteIsKeptInPrefsAcrossResumeAndRestart() {
        videoReady()
        // The bottom item tagged "4" toggles mute.
        tap("4")
        assertFalse(sound.isPlaying)
        assertEquals(R.drawable.mute, muteIcon)
        assertTrue(muted)
        // A full stop and restart must not bring the sound back while muted.
        controller.pause().stop().restart().start().resume()
        assertFalse(sound.isPlaying)

        // A fresh activity reads mute from the preferences and stays silent.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(again.findViewById<VideoView>(R.id.bg_video)).onPreparedListener.onPrepared(MediaPlayer())
        assertFalse(Host.field<MediaPlayer>(again, "videoSoundPlayer").isPlaying)
        assertEquals(R.drawable.mute, shadowOf(again.findViewById<ImageView>(R.id.mute_icon).drawable).createdFromResId)

        // Unmuting on the first screen plays again and clears the stored flag.
        tap("4")
        assertTrue(sound.isPlaying)
        assertEquals(R.drawable.unmute, muteIcon)
        assertFalse(muted)
    }

    @Test
    fun muteTappedBeforeTheVideoIsReadyKeepsTheSoundMuted() {
        // Mute works before the video is ready; the sound started on prepare stays silent.
        tap("4")
        assertEquals(R.drawable.mute, muteIcon)
        assertTrue(muted)
        videoReady()
        assertFalse(sound.isPlaying)
    }

    @Test
    fun bottomItemsAndDrawerItemsOpenTheScreens() {
        tap("1"); assertEquals(ComposersActivity::class.java.name, started().component!!.className)
        tap("2"); assertEquals(MeditationActivity::class.java.name, started().component!!.className)
        tap("3"); assertEquals(SleepStoriesActivity::class.java.name, started().component!!.className)
        // Tag "0" opens the drawer, which only counts as open after the frames.
        tap("0"); frames()
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))

        menu(R.id.meditation); assertEquals(MeditationActivity::class.java.name, started().component!!.className)
        menu(R.id.sleep); assertEquals(SleepStoriesActivity::class.java.name, started().component!!.className)
        menu(R.id.composer); assertEquals(ComposersActivity::class.java.name, started().component!!.className)
        // About shows the app's name as a toast.
        menu(R.id.about); assertEquals(main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast())
        menu(R.id.share)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose text starts with the app's name.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.app_name)))
        menu(R.id.rate)
        // Rate opens the store page for this package through a market URI.
        assertEquals(Uri.parse("market://details?id=${main.packageName}"), started().data)
    }

    @Test
    fun rateWithoutAStoreShowsAToastAndBackClosesTheDrawerFirst() {
        // With activity checking on, a start that nothing can resolve fails, so rate falls back to
        // its toast.
        shadowOf(main.application).checkActivities(true)
        menu(R.id.rate)
        assertEquals("Impossible to find an application for the market", ShadowToast.getTextOfLatestToast())

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        tap("0"); frames()
        // The first back closes the open drawer without finishing; the second back finishes.
        main.onBackPressed(); frames()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun ringingPausesTheSoundAndIdleOrOffHookPlaysItUnlessMuted() {
        videoReady()
        val phone = shadowOf(main.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555")
        // Ringing pauses the sound, and off-hook plays it again.
        assertFalse(sound.isPlaying)
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertTrue(sound.isPlaying)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555")
        // Idle after ringing also plays it again.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(sound.isPlaying)

        // Once the screen is paused and stopped, call states leave the sound off; resuming brings
        // it back.
        controller.pause().stop()
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse("no sound while the screen is stopped", sound.isPlaying)
        controller.restart().start().resume()
        assertTrue(sound.isPlaying)

        tap("4")
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555")
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // While muted, the end of a call does not restart the sound.
        assertFalse(sound.isPlaying)
    }
}
