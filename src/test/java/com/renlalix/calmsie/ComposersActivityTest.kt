/*
 * Robolectric tests of the composer grid. Tapping cells starts looping sounds held in
 * MultiplayerService.playingComposers, keyed by each composer's demo_sound_url, and the screen's
 * count label, rings, mixer, clear and favourite buttons follow that map. Because the service and
 * Constants are static, setup stops every sound and resets the state and the clip limit before the
 * lazy controller builds the activity. Cells are reached through the RecyclerView's view holders,
 * so a position must already be laid out.
 */
package com.renlalix.calmsie

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.models.Composer
import com.renlalix.calmsie.service.JSONService
import com.renlalix.calmsie.service.MultiplayerService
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ComposersActivityTest {
    @Before
    fun host() {
        Host.setUp()
        MultiplayerService.stopAllSounds {}
        MultiplayerService.composersState = MultiplayerService.ComposersState.arePlaying
        // Ten clips let every test tap freely; the limit test lowers it to one.
        Constants.maxComposersAllowed = 10
    }

    private val controller by lazy { Robolectric.buildActivity(ComposersActivity::class.java).setup() }
    private val screen by lazy { controller.get() }
    private val grid get() = screen.findViewById<RecyclerView>(R.id.recycler_view_item)
    private val playing get() = MultiplayerService.playingComposers
    private val count get() = screen.findViewById<TextView>(R.id.mixerCountLabel)

    private fun cell(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Null when the composer at that position is not playing.
     */
    private fun player(position: Int) = playing[Constants.composers!![position].demo_sound_url]?.player

    /**
     * Resource id the ring drawable was inflated from, or null when the ring has no drawable.
     */
    private fun ring(position: Int) = cell(position).findViewById<ImageView>(R.id.circularImage).drawable?.let { shadowOf(it).createdFromResId }

    private fun tap(vararg positions: Int) = positions.forEach {
        cell(it).findViewById<View>(R.id.composerCellView).performClick()
        // Lets main-looper work from the tap run for 100 ms before the next tap.
        Host.idle(100)
    }

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun gridShowsEveryComposerOfTheCatalogueWithItsBadges() {
        val layout = grid.layoutManager as GridLayoutManager
        assertEquals(4, layout.spanCount)
        assertEquals(GridLayoutManager.HORIZONTAL, layout.orientation)
        // Counts "id" keys in the raw asset: splitting on the quoted key gives one more piece than
        // there are keys, so three ids give four pieces and an item count of 3.
        assertEquals(screen.assets.open("sounds.json").reader().readText().split("\"id\"").size - 1, grid.adapter!!.itemCount)
        Constants.composers!!.forEachIndexed { i, composer ->
            val view = cell(i)
            assertEquals(composer.name, view.findViewById<TextView>(R.id.composerNameLabel).text)
            assertEquals(if (composer.is_premium) View.VISIBLE else View.INVISIBLE, view.findViewById<View>(R.id.premiumImageView).visibility)
            // is_new may be null, which shows the badge as not new.
            assertEquals(if (composer.is_new == true) View.VISIBLE else View.INVISIBLE, view.findViewById<View>(R.id.newImageView).visibility)
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tap_on_sound).visibility)
        assertFalse(screen.findViewById<View>(R.id.mixerButton).isEnabled)
    }

    @Test
    fun tappingComposersMixesTheirLoopingSoundsAndTappingTheSelectedOneAgainStopsIt() {
        tap(0)
        val rain = player(0)!!
        assertEquals(DataSource.toDataSource("android.resource://${screen.packageName}/${R.raw.rain}"), shadowOf(rain).dataSource)
        assertTrue(rain.isPlaying && rain.isLooping)
        assertEquals(R.drawable.circular_is_selected, ring(0))
        assertEquals("1", count.text)
        assertEquals(View.VISIBLE, count.visibility)
        assertTrue(screen.findViewById<View>(R.id.mixerButton).isEnabled)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.playPauseButton).visibility)

        tap(1)
        assertTrue(rain.isPlaying && player(1)!!.isPlaying)
        // The newest tap takes the selected ring, and earlier sounds show the playing ring.
        assertEquals(R.drawable.circular_playing, ring(0))
        assertEquals("2", count.text)

        val waves = player(1)!!
        // Tapping the selected composer again stops its sound and drops it from the map.
        tap(1)
        assertFalse(waves.isPlaying)
        assertEquals(setOf("rain"), playing.keys)
        assertEquals("1", count.text)

        // Destroying the screen stops and clears every sound.
        controller.destroy()
        assertFalse(rain.isPlaying)
        assertTrue(playing.isEmpty())
    }

    @Test
    fun atTheClipLimitANewComposerIsRefused() {
        Constants.maxComposersAllowed = 1
        tap(0, 1)
        assertEquals("Clips Maximum", shadowOf(latestDialog()).title)
        assertEquals(setOf("rain"), playing.keys)
    }

    @Test
    fun playPausePausesAndResumesEverySound() {
        tap(0, 1)
        click(R.id.playPauseButton)
        assertFalse(player(0)!!.isPlaying || player(1)!!.isPlaying)
        assertEquals(R.drawable.play_stroke, shadowOf(screen.findViewById<View>(R.id.playPauseButton).background).createdFromResId)
        click(R.id.playPauseButton)
        assertTrue(player(0)!!.isPlaying && player(1)!!.isPlaying)
        assertEquals(R.drawable.pause_stroke, shadowOf(screen.findViewById<View>(R.id.playPauseButton).background).createdFromResId)
    }

    @Test
    fun clearAsksFirstAndOnlyYesStopsEverySound() {
        tap(0, 1)
        val sounds = listOf(player(0)!!, player(1)!!)
        click(R.id.clearButton)
        assertEquals("Are you sure ?", shadowOf(latestDialog()).title)
        // Declining leaves both sounds playing.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(2, playing.size)

        click(R.id.clearButton)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        assertTrue(playing.isEmpty())
        assertTrue(sounds.none { it.isPlaying })
        assertTrue(Constants.composers!!.none { it.isChosen == true })
        assertFalse(screen.findViewById<View>(R.id.clearButton).isEnabled)
    }

    @Test
    fun mixerSetsEachVolumeNeverBelowOneAndDeletesSounds() {
        tap(0, 1)
        // Done and save each just close the mixer dialog.
        click(R.id.mixerButton); latestDialog().findViewById<View>(R.id.done).performClick()
        assertFalse(latestDialog().isShowing)
        click(R.id.mixerButton); latestDialog().findViewById<View>(R.id.save).performClick()
        assertFalse(latestDialog().isShowing)

        click(R.id.mixerButton)
        val dialog = latestDialog()
        // Lets the dialog's list lay out its rows before they are read.
        Host.idle(100)
        val list = dialog.findViewById<ListView>(R.id.mixer_list_view)
        assertEquals(2, list.childCount)
        val slider = list.getChildAt(0).findViewById<SeekBar>(R.id.volumeSeekBar)
        // A new sound starts at volume 0.5, shown as 50.
        assertEquals(50, slider.progress)
        val url = Constants.composers!!.first { it.name == list.getChildAt(0).findViewById<TextView>(R.id.composerName).text }.demo_sound_url
        // Dragging to 0 is raised to 1, so the volume is 1 / 100 = 0.01 on both the model and the
        // player.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 0, true)
        assertEquals(1, slider.progress)
        assertEquals(0.01f, playing[url]!!.volume)
        assertEquals(0.01f, shadowOf(playing[url]!!.player).leftVolume)

        list.getChildAt(0).findViewById<View>(R.id.deleteComposerBtn).performClick()
        assertFalse(url in playing)
        // Deleting one of two rows keeps the dialog open; deleting the last one closes it.
        assertTrue(dialog.isShowing)
        // Lets the list rebuild so that child 0 is the remaining row.
        Host.idle(100)
        list.getChildAt(0).findViewById<View>(R.id.deleteComposerBtn).performClick()
        assertTrue(playing.isEmpty())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun favouriteSavesThePlayingSoundsAndHandsThemBack() {
        var saved: List<Composer>? = null
        screen.run { JSONService().getFavouriteComposers { saved = it } }
        // With nothing saved, the callback gets an empty list, not null.
        assertEquals(emptyList<Composer>(), saved)

        tap(0, 1)
        playing["waves"]!!.volume = 0.8f
        click(R.id.favouriteButton)
        JSONService().getFavouriteComposers { saved = it }
        // Volumes are rounded to one decimal so the stored floats compare with 0.5 and 0.8; the
        // order follows the taps.
        assertEquals(listOf("Rain" to 0.5, "Waves" to 0.8), saved!!.map { it.name to "%.1f".format(it.volume).toDouble() })

        tap(1)
        // Saving again replaces the favourites with only the sounds still playing.
        click(R.id.favouriteButton)
        JSONService().getFavouriteComposers { saved = it }
        assertEquals(listOf("Rain"), saved!!.map { it.name })
    }
}
