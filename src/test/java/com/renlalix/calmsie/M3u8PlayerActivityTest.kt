/*
 * Robolectric tests that drive M3u8PlayerActivity with real ExoPlayer threads on local files. They
 * cover an HLS meditation played to its end and again, a plain audio story with seeking, volume
 * and phone calls, and the offline path. The screen's private playerState and exoPlayer are read
 * by reflection, and until() keeps the main looper moving while ExoPlayer works. Each test builds
 * its own activity from an asset item whose URLs are rewritten to file URIs.
 */
package com.renlalix.calmsie

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.renlalix.calmsie.activities.M3u8PlayerActivity
import com.renlalix.calmsie.service.PlayerState
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class M3u8PlayerActivityTest {
    @Before
    fun host() = Host.setUp()

    // The asset's item, with the content stand-in's files read from stubs/content instead of localhost:8080.
    private fun open(asset: String, index: Int, key: String, before: (M3u8PlayerActivity) -> Unit = {}) = RuntimeEnvironment.getApplication().let { app ->
        val item = JSONArray(app.assets.open(asset).reader().readText()).getJSONObject(index).toString()
            .replace("http:\\/\\/localhost:8080\\/", File("stubs/content").absoluteFile.toURI().toString())
        Robolectric.buildActivity(M3u8PlayerActivity::class.java, Intent(app, M3u8PlayerActivity::class.java).putExtra(key, item))
            .also { before(it.get()) }.setup()
    }

    // ExoPlayer's own threads are real: let them work while the host's clock moves on.
    private fun until(what: String, done: () -> Boolean) {
        // Waits at most 30 s of real time; each round moves the host clock 20 ms and sleeps 2 ms,
        // and check throws with "never: " and the name on timeout.
        val end = System.currentTimeMillis() + 30000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never: $what" }
            Host.idle(20)
            Thread.sleep(2)
        }
    }

    private val M3u8PlayerActivity.state get() = Host.field<PlayerState>(this, "playerState")
    private val M3u8PlayerActivity.exo get() = Host.field<SimpleExoPlayer>(this, "exoPlayer")
    private fun M3u8PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun M3u8PlayerActivity.play() = findViewById<View>(R.id.PPButton).performClick()

    @Test
    fun playsAnHlsMeditationToItsEndRewindsAndPlaysAgain() {
        val controller = open("meditation.json", 2, "meditationItem")
        val screen = controller.get()
        assertEquals("Ocean Breath", screen.text(R.id.titleLabel))
        assertEquals("6 Minutes", screen.text(R.id.CDButton))
        assertTrue(Host.field<Any>(screen, "mediaSource") is HlsMediaSource)
        // The list says six minutes, 360000 ms, while the local media runs 6 s, as the duration
        // label shows.
        assertEquals(360000.0, Host.field<Double>(screen, "totalDuration"), 0.0)

        screen.play()
        // The seek bar row stays hidden until playback starts.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.seekBar_layout).visibility)
        until("playing") { screen.state == PlayerState.isPlaying }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.seekBar_layout).visibility)
        // Time labels carry a trailing space.
        until("time label") { screen.text(R.id.cTimeLabel) == "00:02 " }
        assertEquals("00:06 ", screen.text(R.id.tDurationLabel))

        // A second press pauses by clearing playWhenReady; a third press sets it again.
        screen.play()
        assertEquals(PlayerState.isPaused, screen.state)
        assertFalse(screen.exo.playWhenReady)
        screen.play()
        assertTrue(screen.exo.playWhenReady)

        // At the end the screen returns to paused and rewinds to the start, ready at under 100 ms
        // with the play icon.
        until("ended and rewound") { screen.state == PlayerState.isPaused }
        until("ready at 0") { screen.exo.playbackState == Player.STATE_READY }
        assertTrue(screen.exo.currentPosition < 100)
        assertEquals(R.drawable.play_fill, shadowOf(screen.findViewById<View>(R.id.PPButton).background).createdFromResId)
        screen.play()
        assertEquals(PlayerState.isPlaying, screen.state)
        assertTrue(screen.exo.playWhenReady)

        screen.findViewById<View>(R.id.shareButton).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
        val exo = screen.exo
        controller.destroy()
        // Destroying releases the player: it goes idle and its playback thread ends within 5 s.
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        exo.playbackLooper.thread.join(5000)
        assertFalse("released", exo.playbackLooper.thread.isAlive)
        Host.idle(1000)
        // With no scheduled task left after 1 s of clock, the position ticker has stopped.
        assertEquals("the ticker stopped", Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun playsAPlainAudioStorySeeksSetsTheVolumeAndPausesForCalls() {
        // Music volume is set to 3 before onCreate, to check that opening the player does not
        // change it.
        val screen = open("stories.json", 0, "storyItem") { it.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0) }.get()
        assertTrue(Host.field<Any>(screen, "mediaSource") is ProgressiveMediaSource)
        screen.play()
        until("playing") { screen.state == PlayerState.isPlaying }
        val audio = screen.getSystemService(AudioManager::class.java)
        assertEquals("the device's volume is kept", 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val seek = screen.findViewById<SeekBar>(R.id.audioSeekBar)
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 5000, true)
        // Seeking to 5000 ms lands within 100 ms of it.
        assertTrue(screen.exo.currentPosition in 5000..5100)
        val volume = screen.findViewById<SeekBar>(R.id.volumeSeekBar)
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 50, true)
        // Volume bar 50 sets the music stream to half its maximum, using integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val phone = shadowOf(screen.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555")
        assertEquals(PlayerState.isPaused, screen.state)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(PlayerState.isPlaying, screen.state)
        // Off-hook pauses here as ringing does, and idle resumes.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(PlayerState.isPaused, screen.state)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // The user pauses while idle, so the next idle call state must not resume.
        screen.play()
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals("a pause by the user outlasts the call", PlayerState.isPaused, screen.state)
    }

    @Test
    fun offlineThePlayButtonOnlyShowsNoInternet() {
        Host.offline()
        val screen = open("stories.json", 1, "storyItem").get()
        screen.play()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Internet!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The dialog is all that happens; the playback state stays stopped.
        assertEquals(PlayerState.isStopped, screen.state)
    }
}
