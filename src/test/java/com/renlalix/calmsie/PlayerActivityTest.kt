/*
 * Drives PlayerActivity under Robolectric with items read from the app's JSON assets, checking the
 * screen against PlayerService's static playerState and the service's private player field. Each
 * test opens a screen with open(), taps the play/pause button and advances time through Host,
 * stepping through loading, playing, pausing, completion, errors and teardown. Because playerState
 * is static and outlives a test, the @Before step resets it to isStopped after Host.setUp().
 */
package com.renlalix.calmsie

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renlalix.calmsie.activities.PlayerActivity
import com.renlalix.calmsie.service.PlayerService
import com.renlalix.calmsie.service.PlayerState
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Before
    fun host() {
        Host.setUp()
        PlayerService.playerState = PlayerState.isStopped
    }

    /**
     * Reads the whole asset as a JSON array and passes the element at index back out as a string
     * extra under key; setup() takes the activity through create, start and resume before
     * returning the controller.
     */
    private fun open(asset: String, index: Int, key: String) = RuntimeEnvironment.getApplication().let { app ->
        val item = JSONArray(app.assets.open(asset).reader().readText()).getJSONObject(index).toString()
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra(key, item)).setup()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Play, pause and loader states are told apart by the resource id the button's background
     * drawable was created from.
     */
    private fun PlayerActivity.icon() = shadowOf(findViewById<View>(R.id.PPButton).background).createdFromResId

    private fun PlayerActivity.play() = findViewById<Button>(R.id.PPButton).performClick()

    /**
     * Read by reflection on every access, so the check after destroy sees the field as it is then.
     */
    private val mediaPlayer get() = Host.field<MediaPlayer?>(PlayerService.getInstance(RuntimeEnvironment.getApplication()), "player")

    @Test
    fun playsAMeditationToItsEndAndReplaysIt() {
        val controller = open("meditation.json", 0, "meditationItem")
        val screen = controller.get()
        assertEquals("Morning Calm", screen.text(R.id.titleLabel))
        assertEquals("Start the day slowly.", screen.text(R.id.descriptionLabel))
        assertEquals("5 Minutes", screen.text(R.id.CDButton))

        // The first tap switches to isLoading at once, before any time passes, and hides the seek
        // bar while loading.
        screen.play()
        assertEquals(PlayerState.isLoading, PlayerService.playerState)
        assertEquals(R.drawable.play_loader, screen.icon())
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.seekBar_layout).visibility)
        Host.idle(300)
        assertEquals(PlayerState.isPlaying, PlayerService.playerState)
        assertEquals(R.drawable.pause_fill, screen.icon())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.volumeSeekBar_layout).visibility)
        // Background threads' sleeps move the host's clock a few ms at times: allow for that.
        Host.idle(1300)
        assertEquals("00:01", screen.text(R.id.cTimeLabel))
        assertEquals("00:06 ", screen.text(R.id.tDurationLabel))
        assertTrue(screen.text(R.id.CDButton).matches(Regex("-00:0[45] ")))

        screen.play()
        assertEquals(PlayerState.isPaused, PlayerService.playerState)
        assertFalse(mediaPlayer!!.isPlaying)
        assertEquals(R.drawable.play_fill, screen.icon())
        screen.play()
        assertTrue(mediaPlayer!!.isPlaying)

        // 5000 ms more carries playback past the end. Completion puts the item's length label back
        // on the countdown button.
        Host.idle(5000)
        assertEquals(PlayerState.isCompleted, PlayerService.playerState)
        assertEquals("5 Minutes", screen.text(R.id.CDButton))
        assertEquals(R.drawable.play_fill, screen.icon())
        // A tap after completion restarts from 00:00, not from the end.
        screen.play()
        Host.idle(500)
        assertEquals(PlayerState.isPlaying, PlayerService.playerState)
        assertEquals("00:00", screen.text(R.id.cTimeLabel))

        screen.findViewById<View>(R.id.shareButton).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
        controller.destroy()
        assertEquals(PlayerState.isStopped, PlayerService.playerState)
        assertNull(mediaPlayer)
    }

    @Test
    fun aStoryWithHasStartNeverGoesBeforeTheStartAndSetsTheVolume() {
        val screen = open("stories.json", 2, "storyItem").get()
        assertEquals(screen.text(R.id.titleLabel), screen.text(R.id.descriptionLabel))
        screen.play()
        Host.idle(300)
        // Playback begins at the start mark of 4070 ms, not at zero.
        assertTrue(mediaPlayer!!.currentPosition >= 4070)
        val seek = screen.findViewById<SeekBar>(R.id.audioSeekBar)
        // Releasing the bar at 1000, before the start mark, snaps it back to 4070. The player
        // position is allowed up to 30 ms of drift.
        seek.progress = 1000
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals(4070, seek.progress)
        assertTrue(mediaPlayer!!.currentPosition in 4070..4100)

        val volume = screen.findViewById<SeekBar>(R.id.volumeSeekBar)
        // Volume progress 30 becomes a left volume of 0.3f, that is progress / 100.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 30, true)
        assertEquals(0.3f, shadowOf(mediaPlayer).leftVolume)
    }

    @Test
    fun offlineThePlayButtonOnlyShowsNoInternet() {
        // The app is offline before the screen opens, so the tap shows the dialog and never leaves
        // isStopped.
        Host.offline()
        val screen = open("meditation.json", 0, "meditationItem").get()
        screen.play()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Internet!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(PlayerState.isStopped, PlayerService.playerState)
    }

    @Test
    fun aPlaybackErrorStopsThePlayerAndPlayLoadsAgain() {
        // Media of 6000 ms that prepares after 0 ms and fails at 1000 ms, so 1500 ms of idling is
        // past the error.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(6000, 0).apply { scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        }
        val screen = open("meditation.json", 0, "meditationItem").get()
        screen.play()
        Host.idle(1500)
        assertEquals(PlayerState.isStopped, PlayerService.playerState)
        // After the error, a tap loads again rather than resuming.
        screen.play()
        assertEquals(PlayerState.isLoading, PlayerService.playerState)
    }
}
