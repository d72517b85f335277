/*
 * Gives every test the same host setup, plus small tools to move the main looper's clock, drop the
 * network and read private fields by reflection.
 */
package com.renlalix.calmsie

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** What a device does by itself and the Robolectric host does not, and small test helpers. */
object Host {
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Every media source reports 6000 ms of duration and takes 300 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6000, 300) }
    }

    /**
     * Runs main-looper tasks due within the given time; 0 runs only what is due now.
     */
    fun idle(milliseconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    fun offline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
}
