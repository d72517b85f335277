/*
 * Keeps one process-wide MediaPlayer that streams a single URL at a time and reports to the screen
 * that registered last. playItem frees the old player, sets up listeners, then prepares
 * asynchronously. Once prepared, playback starts and a main-thread ticker reposts itself every
 * Constants.UPDATE_FRAME to send the formatted position and duration. The companion's playerState
 * is written by the control calls and the listeners, and can be read from anywhere. stop ends the
 * ticker but keeps the player; release frees it, and playItem calls release first.
 */
package com.renlalix.calmsie.service

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.renlalix.calmsie.utils.Constants
import java.util.concurrent.TimeUnit

/**
 * Streams one item at a time with a MediaPlayer and reports progress to the screen's callback.
 */
class PlayerService private constructor(private val context: Context) {

    interface StreamAudioPlayerCallback {
        fun playerPrepared()
        fun updateInfo(time: String, cD: Long, tD: Long)
        fun itemComplete()
        fun playerError()
        fun playerProgress(offsetInMilliseconds: Long, percent: Float)
    }

    companion object {
        var playerState = PlayerState.isStopped
        private var instance: PlayerService? = null

        /**
         * Created once with the application context, so the single instance does not hold on to
         * the first caller's screen.
         */
        fun getInstance(context: Context): PlayerService {
            if (instance == null) instance = PlayerService(context.applicationContext)
            return instance!!
        }
    }

    private var player: MediaPlayer? = null
    // One player screen shows at a time, so the newest screen's callback replaces the last one.
    private var callback: StreamAudioPlayerCallback? = null

    val handler = Handler(Looper.getMainLooper())
    val runnable: Runnable = object : Runnable {
        override fun run() {
            // Once release has nulled the player, the ticker returns without reposting, which ends
            // its loop.
            val mp = player ?: return
            val position = mp.currentPosition.toLong()
            // Minutes are not wrapped but seconds are: 125000 ms gives 2 minutes and 125 % 60 = 5
            // seconds, so "02:05".
            val time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position),
                TimeUnit.MILLISECONDS.toSeconds(position) % 60)
            callback?.updateInfo(time, position, mp.duration.toLong())
            handler.postDelayed(this, Constants.UPDATE_FRAME)
        }
    }

    fun addCallback(callback: StreamAudioPlayerCallback) {
        this.callback = callback
    }

    fun playItem(url: String, hasStart: Boolean) {
        release()
        val mp = MediaPlayer()
        player = mp
        playerState = PlayerState.isLoading
        mp.setOnPreparedListener {
            if (hasStart) it.seekTo(Constants.startDuration)
            it.start()
            playerState = PlayerState.isPlaying
            callback?.playerPrepared()
            // Removing first keeps a single ticker loop even if an earlier one is still queued.
            handler.removeCallbacks(runnable)
            handler.post(runnable)
        }
        mp.setOnBufferingUpdateListener { it, percent ->
            callback?.playerProgress(it.currentPosition.toLong(), percent.toFloat())
        }
        mp.setOnCompletionListener {
            playerState = PlayerState.isCompleted
            callback?.itemComplete()
        }
        mp.setOnErrorListener { _, _, _ ->
            playerState = PlayerState.isStopped
            callback?.playerError()
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            true
        }
        mp.setDataSource(context, Uri.parse(url))
        mp.prepareAsync()
    }

    fun pause() {
        player?.pause()
        playerState = PlayerState.isPaused
    }

    // Resumes after a pause, or plays again from the start after completion.
    fun playNew() {
        player?.start()
        playerState = PlayerState.isPlaying
    }

    fun seekAudioTo(milliseconds: Int) {
        player?.seekTo(milliseconds)
    }

    fun changeAudioVolume(progress: Int) {
        val volume = progress / 100f
        player?.setVolume(volume, volume)
    }

    fun stop() {
        handler.removeCallbacks(runnable)
        if (playerState != PlayerState.isLoading) player?.stop()
        playerState = PlayerState.isStopped
    }

    fun release() {
        player?.release()
        player = null
    }
}
