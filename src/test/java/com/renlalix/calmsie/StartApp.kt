package com.renlalix.calmsie

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.widget.VideoView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user does, from the launcher activity, with Robolectric as the host:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RConfig(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * Renders the first screen after the splash to target/screen.png.
     */
    @Test
    fun start() {
        // What a device does by itself: run manifest providers and know the media.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Every media lasts 6000 ms and takes 300 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6000, 300) }

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The extra 1000 ms covers both the splash delay and the splash's later finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_TIME + 1000))
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(screen, next).setup().get()
        // A VideoView never prepares here: stand for the background video being ready.
        main.findViewById<VideoView>(R.id.bg_video)?.let { shadowOf(it).onPreparedListener.onPrepared(MediaPlayer()) }
        shadowOf(Looper.getMainLooper()).idle()
        println("Splash finished: ${splash.isFinishing}; showing ${main.javaClass.simpleName}")

        val view = main.window.decorView
        // The qualifiers give a 720x1280 px window (360x640 dp at xhdpi, 2 px per dp); a zero size
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and target must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/screen.png")
    }
}
