/*
 * Robolectric tests of the meditation and sleep-story lists. Each row must show its asset item's
 * text. Tapping a row must open the player that fits its URL, pass the item as JSON and count one
 * more interstitial call. Each list is checked row by row against the asset it is built from, read
 * again here as a JSONArray.
 */
package com.renlalix.calmsie

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renlalix.calmsie.activities.M3u8PlayerActivity
import com.renlalix.calmsie.activities.MeditationActivity
import com.renlalix.calmsie.activities.PlayerActivity
import com.renlalix.calmsie.activities.SleepStoriesActivity
import com.renlalix.calmsie.models.Meditation
import com.renlalix.calmsie.models.Stories
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ListsTest {
    @Before
    fun host() = Host.setUp()

    private fun <T : Activity> open(type: Class<T>, asset: String): Pair<T, JSONArray> {
        val screen = Robolectric.buildActivity(type).setup().get()
        // Opening fails unless the header image is a BitmapDrawable with a bitmap.
        assertNotNull("masked header", (screen.findViewById<ImageView>(R.id.header_iv).drawable as BitmapDrawable).bitmap)
        return screen to JSONArray(screen.assets.open(asset).reader().readText())
    }

    private fun Activity.row(position: Int) = findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(position)!!.itemView

    private fun Activity.asks() = getSharedPreferences("showAds", Context.MODE_PRIVATE).getInt("SHOW_INTERSTITIAL_AFTER", 0)

    /**
     * Items whose URL contains "m3u8" go to M3u8PlayerActivity, and all others go to
     * PlayerActivity.
     */
    private fun player(url: String) = (if ("m3u8" in url) M3u8PlayerActivity::class.java else PlayerActivity::class.java).name

    @Test
    fun meditationsListEveryItemInOneColumnAndOpenTheRightPlayer() {
        val (screen, items) = open(MeditationActivity::class.java, "meditation.json")
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(items.length(), list.adapter!!.itemCount)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            assertEquals(item.getString("name"), screen.row(i).findViewById<TextView>(R.id.titleLabel).text)
            assertEquals(item.getString("description"), screen.row(i).findViewById<TextView>(R.id.descriptionLabel).text)
            screen.row(i).findViewById<android.view.View>(R.id.parentlayout).performClick()
            val intent = shadowOf(screen).nextStartedActivity
            assertEquals(player(item.getString("demo_sound_url")), intent.component!!.className)
            // The extra must decode back to a Meditation with the same id.
            assertEquals(item.getString("id"), Gson().fromJson(intent.getStringExtra("meditationItem"), Meditation::class.java).id)
            // Each tap counts one call, so after row i the count is i + 1.
            assertEquals(i + 1, screen.asks())
        }
    }

    @Test
    fun sleepStoriesShowTwoColumnsWithMinutesAndCategoryAndOpenTheRightPlayer() {
        val (screen, items) = open(SleepStoriesActivity::class.java, "stories.json")
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Stories use two columns, unlike the single column of meditations.
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(items.length(), list.adapter!!.itemCount)
        // The first story's label joins its minutes and its category.
        assertEquals("20 MIN . NATURE", screen.row(0).findViewById<TextView>(R.id.durationLabel).text)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            assertEquals(item.getString("title"), screen.row(i).findViewById<TextView>(R.id.titleLabel).text)
            screen.row(i).findViewById<android.view.View>(R.id.parentLayout).performClick()
            val intent = shadowOf(screen).nextStartedActivity
            // Stories choose the player by their playlist URL rather than a sound URL.
            assertEquals(player(item.getString("playlist")), intent.component!!.className)
            // Stories are identified by _id and passed under "storyItem".
            assertEquals(item.getString("_id"), Gson().fromJson(intent.getStringExtra("storyItem"), Stories::class.java)._id)
            assertEquals(i + 1, screen.asks())
        }
    }
}
