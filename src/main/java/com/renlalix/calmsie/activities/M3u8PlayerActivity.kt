/*
 * Plays one audio item, either a meditation or a story passed as JSON in the intent extras,
 * through ExoPlayer. The screen has a play/pause button, a seek bar, a volume bar and a banner ad.
 * onCreate binds the views, reads the item to fill the screen and the stream URL, then builds the
 * bandwidth meter, data source factory, media source and player in that order, since each step
 * reads fields set by the one before. A play press while stopped prepares the source; the READY
 * callback starts playback once, guarded by fileState, and starts a main-thread ticker that
 * refreshes the time labels and seek bar. playerState mirrors the button and is shared by the
 * button handler, call listener, ticker and showProgress.
 */
package com.renlalix.calmsie.activities

import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.renlalix.calmsie.AdProvider
import com.renlalix.calmsie.Config
import com.renlalix.calmsie.R
import com.renlalix.calmsie.models.Meditation
import com.renlalix.calmsie.models.Stories
import com.renlalix.calmsie.service.PlayerService
import com.renlalix.calmsie.service.PlayerState
import com.renlalix.calmsie.utils.AnimationUtil
import com.renlalix.calmsie.utils.Constants
import com.renlalix.calmsie.utils.Utils

import java.util.concurrent.TimeUnit

class M3u8PlayerActivity : AppCompatActivity() {

    /**
     * Set when a ringing or off-hook call pauses the player. The idle state resumes playback only
     * while this is true, and clears it there.
     */
    var pausedByCall: Boolean = false
    private var adView: AdView? = null
    var telephonyManager: TelephonyManager? = null
    private var mAdView: com.google.android.gms.ads.AdView? = null
    private var storyItem: Stories? = null
    private var meditationItem: Meditation? = null
    var audioManager: AudioManager? = null

    private var currentFileIndex: Int = 0
    private var currentIndexToPrepare: Int = 0
    private var mediaPlayerList: ArrayList<M3U8Player>? = null

    private var soundUrl: String = ""
    /**
     * Drives the play button. isStopped means the source is not prepared, or was stopped by an
     * error, so a press prepares it. isPlaying and isPaused toggle, and isCompleted replays.
     */
    private var playerState = PlayerState.isStopped
    /**
     * Kept apart from playerState: it moves from isStopped to isPlaying only in playPreparedFile,
     * so later READY callbacks after seeks or rebuffering do not call play again. An error resets
     * it so the next preparation can start playback.
     */
    private var fileState = PlayerState.isStopped

    /**
     * Holds a STREAM_MUSIC volume index, not a percentage, once initPlayer or the volume bar
     * writes it.
     */
    private var volume: Int = 100
    private lateinit var coverImageView: ImageView
    private  lateinit var logoImageView: ImageView
    private lateinit var CDButton: Button
    private lateinit var PPButton: Button
    private lateinit var descriptionLabel: TextView
    private lateinit var titleLabel: TextView
    private lateinit var cTimeLabel: TextView
    private lateinit var tDurationLabel: TextView
    private lateinit var audioSeekBar: SeekBar
    private lateinit var volumeSeekBar: SeekBar
    private var animationUtil: AnimationUtil? = null

    private lateinit var seekBar_layout: LinearLayout
    private lateinit var volumeSeekBar_layout: LinearLayout

    private var mediaDataSourceFactory: DataSource.Factory? = null
    private var BANDWIDTH_METER: DefaultBandwidthMeter? = null
    private var mediaSource: MediaSource? = null
    private var exoPlayer: SimpleExoPlayer? = null

    /**
     * Seconds, as read from the item in getIntents.
     */
    private var itemDuration: Double = 0.0
    /**
     * Milliseconds. It starts as itemDuration * 1000 and is replaced once the player reports a
     * positive duration; it sets both the seek bar max and the total time label.
     */
    private var totalDuration: Double = 0.0

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the ticker may touch views.
     */
    private var handler: Handler = Handler()
    private var runnable: Runnable? = null


    private val TAG = "StreamPlayerActivity"
    private var has_start = false
    /**
     * Duration text such as "10 Minutes", built in getIntents and shown on CDButton.
     */
    private var CDBText: String = ""


    /**
     * activeNetworkInfo is null when there is no default network, which counts as offline. Being
     * connected does not prove the stream host is reachable.
     */
    fun isConnected(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivity.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews looks up views.
        setContentView(R.layout.activity_player)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()

        animationUtil = AnimationUtil(this)
        // Order matters. initViews binds the lateinit views that getIntents writes into, and
        // getIntents sets soundUrl, which initPlayer turns into a media source. Swapping the calls
        // would touch uninitialized views or build a source from an unset URL.
        initViews()
        getIntents()
        initPlayer()
        requestBannerAd()
    }


    private fun initPlayer() {
        // The bars stay hidden until showProgress(false) sees a playing or paused state.
        seekBar_layout.visibility = View.INVISIBLE
        volumeSeekBar_layout.visibility = View.INVISIBLE
        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        // Until the volume bar is moved, the stream keeps the device's own volume.
        volume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: volume
        getM3u8FilesList(soundUrl)

        // Built before the data source factory because buildDataSourceFactory(true) reads this
        // field; built later, the factory would get a null meter.
        BANDWIDTH_METER =  DefaultBandwidthMeter.Builder(this).build()
        mediaDataSourceFactory = buildDataSourceFactory(true)

        val uri = Uri.parse(soundUrl)
        mediaSource = buildMediaSource(uri)

        // The player is created here but not prepared; preparation waits for the first play press
        // in showPlayerView.
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        exoPlayer!!.addListener(object: Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                Log.d(TAG, "onTimelineChanged: ")
            }

            override fun onTracksChanged(
                trackGroups: TrackGroupArray,
                trackSelections: TrackSelectionArray
            ) {
                Log.d(TAG, "onTracksChanged: ${trackGroups.length}")
            }

            override fun onLoadingChanged(isLoading: Boolean) {
                Log.d(TAG, "onLoadingChanged: $isLoading")
                // ExoPlayer reports C.TIME_UNSET, a negative value, until the duration is known.
                // This check keeps the item's own estimate until then.
                if (exoPlayer!!.duration > 0)
                    totalDuration = exoPlayer!!.duration.toDouble()
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when(playbackState) {
                    Player.STATE_READY -> {
                        // Guards against a callback that arrives after onDestroy has nulled the
                        // player.
                        exoPlayer ?: return
                        // READY can fire again after seeks or rebuffering. playPreparedFile acts
                        // only the first time, through fileState, while initRunnable and
                        // showProgress run on every READY.
                        playPreparedFile()
                        initRunnable()
                        showProgress(false)
                    }
                    Player.STATE_ENDED -> {
                        // Pausing and rewinding means the next press resumes from position 0.
                        onCompletion()
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                Log.e(TAG, "onPlayerError: ", error)
                exoPlayer!!.stop()
                // The spinner stops and the button shows play, so a press prepares the stream again.
                playerState = PlayerState.isStopped
                fileState = PlayerState.isStopped
                showProgress(false)
                PPButton.setBackgroundResource(R.drawable.play_fill)
            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

            }

            override fun onSeekProcessed() {

            }

            override fun onPositionDiscontinuity(reason: Int) {
                Log.d(TAG, "onPositionDiscontinuity: true")
            }

        })
    }


    /**
     * pause sets playerState to isPaused, so a later press goes through playNew and plays from the
     * start after this seek.
     */
    private fun onCompletion() {
         pause()
        exoPlayer?.seekTo(0)
    }

    /**
     * Resets both states so showProgress and the ticker treat the player as idle. It is called
     * from onDestroy before the player is released.
     */
    private fun stopStream() {
        if (exoPlayer != null) {
            exoPlayer?.stop()
            playerState = PlayerState.isStopped
        }
        fileState = PlayerState.isStopped
        playerState = PlayerState.isStopped
        mediaPlayerList = null
    }


    private fun getM3u8FilesList(m3u8File: String) {
        playerState = PlayerState.isStopped
        fileState = PlayerState.isStopped
    }


    /**
     * Runs from the READY callback. When offline it pauses instead, which leaves the player
     * prepared and the button showing play.
     */
    private fun playPreparedFile() {
        if(isConnected(this)) {
            // isStopped here marks the first READY after a prepare.
            if (fileState == PlayerState.isStopped) {
                playerState = PlayerState.isPlaying
                fileState = PlayerState.isPlaying
                exoPlayer?.play()
                // volume is a STREAM_MUSIC index, as the volume bar sets it.
                audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            }
        } else {
            pause()
        }

    }


    /**
     * Keeps the player prepared and marks isPaused, so playNew can resume without a new prepare.
     */
    private fun pause() {
        if (exoPlayer != null) {
            exoPlayer?.pause()
            PPButton.setBackgroundResource(R.drawable.play_fill)
            playerState = PlayerState.isPaused
        }
    }


    /**
     * Resumes the already prepared player without calling prepare. It is used for resume after a
     * pause, after a call, and for replay.
     */
    private fun playNew() {
        if (exoPlayer != null) {
            exoPlayer?.play()
            PPButton.setBackgroundResource(R.drawable.pause_fill)
            playerState =PlayerState.isPlaying
        }
    }

    /**
     * Skipped while stopped or completed, so the labels keep their last values. For example,
     * 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05 " with a trailing
     * space. An hour or more shows minutes above 59: 3725000 ms becomes "62:05 ".
     */
    private fun updateTime() {
        if (playerState != PlayerState.isCompleted && playerState != PlayerState.isStopped && exoPlayer != null) {
            val remainingTime: String = String.format(
                "%02d:%02d ",
                TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(totalDuration.toLong()) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong())
                )
            )

            // currentPosition is in milliseconds, the same unit as the seek bar and totalDuration.
            val currentTime = exoPlayer?.currentPosition!!
            val currentTimeString: String = String.format(
                "%02d:%02d ",
                TimeUnit.MILLISECONDS.toMinutes(currentTime.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(currentTime.toLong()) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(
                        currentTime.toLong()
                    )
                )
            )

            // Progress and max are both milliseconds stored as Int, so one bar step is one
            // millisecond.
            audioSeekBar.progress = currentTime.toInt()
            audioSeekBar.max = totalDuration.toInt()
            cTimeLabel.text = currentTimeString
            tDurationLabel.text = remainingTime

            // Reads the shared PlayerService state, not this activity's playerState, to restore
            // the duration text on CDButton.
            if (PlayerService.playerState == PlayerState.isCompleted) CDButton.text = CDBText

        }
    }

    private fun initRunnable() {
        // Refreshes the time labels and the seek bar every 500 ms
        runnable = object : Runnable {
            override fun run() {
                if (exoPlayer == null) {
                    return
                }
                updateTime()

                // Reposting itself keeps the loop alive. Because the handler runs on the main
                // thread, updateTime can write to views.
                handler.postDelayed(this, Constants.UPDATE_FRAME)

            }
        }
        handler.postDelayed(runnable!!, Constants.UPDATE_FRAME)
    }


    private val mediaPlayerErrorListener = object : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            playerState = PlayerState.isStopped
            return false
        }
    }


    /**
     * Registered through callListener in showPlayerView and removed in onDestroy. Ringing and
     * off-hook both pause and set pausedByCall; idle calls playNew only when a call caused the
     * pause.
     */
    val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (exoPlayer != null) {
                    pausedByCall = true
                    pause()
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (exoPlayer != null) {
                    if (pausedByCall) {
                        pausedByCall = false
                        playNew()
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (exoPlayer != null) {
                    pausedByCall = true
                    pause()
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Keeps the manager in a field so releaseCallListener can unregister the same listener.
     */
    private fun callListener() {
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * This unregisters the call listener; if listening never started, telephonyManager is null and
     * nothing happens.
     */
    fun releaseCallListener() {
        if (telephonyManager != null) {
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    /**
     * The extras "meditationItem" and "storyItem" carry JSON. If both parse, the meditation branch
     * fills the screen and the story is not shown.
     */
    private fun getIntents() {
        val stringMeditationItem: String? =
            intent.getStringExtra("meditationItem")
        val stringStoryItem: String? =
            intent.getStringExtra("storyItem")
        if (stringMeditationItem != null)
            meditationItem =
                Gson().fromJson(stringMeditationItem, Meditation::class.java)
        if (stringStoryItem != null)
            storyItem =
                Gson().fromJson(stringStoryItem, Stories::class.java)

        if (meditationItem != null) {
            val meditation: Meditation =
                meditationItem!!
            // The cover loads at its own size, while the logo is resized to 328 by 328 pixels and
            // center-cropped to fill the square.
            Picasso.get().load(meditation.image_url).into(coverImageView)
            Picasso.get().load(meditation.image_url).resize(
                328,
                328
            ).centerCrop().into(logoImageView)
            titleLabel.text = meditation.name
            descriptionLabel.text = meditation.description
            // duration is in seconds: 630 gives 10.5, which toInt truncates to "10 Minutes".
            CDBText = (meditation.duration / 60).toInt().toString() + " Minutes"
            // For a meditation, the stream is its demo sound URL.
            soundUrl = meditation.demo_sound_url
            has_start = meditation.has_start
            itemDuration = meditation.duration
        } else if (storyItem != null) {
            val story: Stories =
                storyItem!!
            Picasso.get().load(story.cover)
                .into(coverImageView)
            Picasso.get().load(story.cover).resize(328, 328).centerCrop()
                .into(logoImageView)
            titleLabel.text = story.title
            descriptionLabel.text = story.title
            CDBText = (story.duration / 60).toInt().toString() + " Minutes"
            // For a story, the playlist field is used as the stream URL.
            soundUrl = story.playlist
            has_start = story.has_start
            itemDuration = story.duration
        }

        // itemDuration holds seconds; ExoPlayer positions and the seek bar work in milliseconds, so
        // a 600 s item becomes 600000.0 here until the player reports a real duration.
        totalDuration = itemDuration * 1000
        CDButton.text = CDBText
    }


    /**
     * Binds every lateinit view; any access to them before this runs throws.
     */
    private fun initViews() {

        coverImageView = findViewById(R.id.coverImageView)
        logoImageView = findViewById(R.id.logoImageView)
        CDButton = findViewById(R.id.CDButton)
        PPButton = findViewById(R.id.PPButton)
        descriptionLabel = findViewById(R.id.descriptionLabel)
        titleLabel = findViewById(R.id.titleLabel)
        cTimeLabel = findViewById(R.id.cTimeLabel)
        tDurationLabel = findViewById(R.id.tDurationLabel)
        seekBar_layout = findViewById(R.id.seekBar_layout)
        volumeSeekBar_layout =
            findViewById(R.id.volumeSeekBar_layout)
        audioSeekBar = findViewById(R.id.audioSeekBar)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)

        // Only user drags seek. The ticker's own progress updates arrive with fromUser false and
        // are ignored, which avoids a seek feedback loop.
        audioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                if (exoPlayer != null) {
                    if (fromUser) {
                        Log.i(TAG, "seekTo: $progress")
                        // progress is already in milliseconds because the bar's max is
                        // totalDuration.
                        exoPlayer!!.seekTo(progress.toLong())
                    }
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                if (exoPlayer != null) {
                    // Scales the bar position to a stream index with integer division. With a bar
                    // max of 100 and a stream max of 15, progress 50 gives 50 * 15 / 100 = 7.
                    volume =
                        progress * audioManager!!.getStreamMaxVolume((AudioManager.STREAM_MUSIC)) / seek!!.max
                    // Flag 0 changes the volume without showing the system volume panel.
                    audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {
            }

            override fun onStopTrackingTouch(seek: SeekBar?) {}
        })
    }

    fun show(message: String) {}

    /**
     * Config.BANNER_TYPE picks exactly one provider, or none.
     */
    private fun requestBannerAd() {

        when (Config.BANNER_TYPE) {
            AdProvider.Admob -> {
                loadAdmobBanner()
            }
            AdProvider.Facebook -> {
                loadFbBanner()
            }
            AdProvider.Disable -> {
                Log.i("tag", "Banner is disabled")
            }

        }

    }

    private fun loadAdmobBanner() {
        // banner_view keeps its layout visibility until the listener shows it on load or hides it
        // on failure.
        val adsLayout = findViewById<RelativeLayout>(R.id.banner_view)
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        mAdView!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                adsLayout.visibility = View.VISIBLE

            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                adsLayout.visibility = View.GONE
                // Code to be executed when an ad request fails.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        })
    }

    private fun loadFbBanner() {
        // This banner is built in code, using the unit id from resources and a 50 dp height, and
        // added to banner_container. Its listener toggles the banner_view parent.
        adView = AdView(this, resources.getString(R.string.banner_unit), AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        val rl = findViewById<RelativeLayout>(R.id.banner_view)

        adContainer.addView(adView)
        val listener: com.facebook.ads.AdListener = object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad?, adError: AdError) {
                rl.visibility = View.GONE
            }

            override fun onAdLoaded(ad: Ad?) {
                rl.visibility = View.VISIBLE
            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }
        }

        // Request an ad
        adView!!.loadAd(adView!!.buildLoadAdConfig().withAdListener(listener).build())

    }

    /**
     * true shows the spinner: the loader icon rotates and both bars hide. false stops the rotation
     * and picks the icon and bar visibility from playerState; a stopped state hides the bars and
     * leaves the icon as it was.
     */
    fun showProgress(status: Boolean) {
        if (status) {
            seekBar_layout.visibility = View.INVISIBLE
            volumeSeekBar_layout.visibility = View.INVISIBLE
            PPButton.setBackgroundResource(R.drawable.play_loader)
            animationUtil?.rotateImage(PPButton)
        } else {
            animationUtil?.stopRotatingImage()
            if (playerState == PlayerState.isPlaying) {
                PPButton.setBackgroundResource(R.drawable.pause_fill)
                seekBar_layout.visibility = View.VISIBLE
                volumeSeekBar_layout.visibility = View.VISIBLE
            } else if (playerState == PlayerState.isPaused) {
                PPButton.setBackgroundResource(R.drawable.play_fill)
                seekBar_layout.visibility = View.VISIBLE
                volumeSeekBar_layout.visibility = View.VISIBLE
            } else {
                seekBar_layout.visibility = View.INVISIBLE
                volumeSeekBar_layout.visibility = View.INVISIBLE
            }
        }
    }

    fun favouriteHandler(view: View) {
    }

    /**
     * Offline presses only show the dialog, whatever the state. Online, isStopped prepares the
     * source, and the other states reuse the prepared player.
     */
    fun playPauseHandler(view: View) {
        if(isConnected(this)) {
            when(playerState) {
                PlayerState.isStopped -> showPlayerView()
                PlayerState.isPlaying -> { pause()}
                PlayerState.isPaused -> { playNew()}
                PlayerState.isCompleted -> { replayMeditation()}
                else -> {}
            }
        } else {
            noInternetDialog()
        }

    }

    /**
     * Returns early if there is no media source. playWhenReady lets playback begin as soon as
     * READY arrives; the spinner runs until that callback calls showProgress(false).
     */
    private fun showPlayerView() {
        if (mediaSource == null) return
        exoPlayer!!.prepare(mediaSource!!)
        exoPlayer!!.playWhenReady = true
        callListener()
        showProgress(true)
    }


    /**
     * playNew sets the same icon again.
     */
    private fun replayMeditation() {
        PPButton.setBackgroundResource(R.drawable.pause_fill)
        playNew()
    }

    fun shareHandler(view: View) { Utils.share(this) }

    /**
     * The dialog is cancelable. OK only dismisses it, so the user must press play again once
     * connected.
     */
    private fun noInternetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No Internet!")
        builder.setMessage("No internet connection was detected on your device. Please establish an internet connection and try again.")
        builder.setCancelable(true)
        builder.setNegativeButton(android.R.string.ok,
            DialogInterface.OnClickListener { di, which -> di.dismiss() })
        builder.show()
    }


    override fun onResume() {
        super.onResume()
        // Reapplied on each resume because the system can clear this flag while the activity is in
        // the background.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // The stream is stopped and the call listener removed while the player still exists; only
        // then is the player released and nulled.
        stopStream()
        releaseCallListener()
        // Without a player the ticker stops at its next run.
        exoPlayer?.release()
        exoPlayer = null
        super.onDestroy()
    }


    /**
     * Util.inferContentType reads the URI's extension: .mpd is DASH, .m3u8 is HLS, .ism is
     * SmoothStreaming, and anything else is progressive. DASH and SmoothStreaming pair the metered
     * factory for media chunks with an unmetered one for the manifest. mediaDataSourceFactory must
     * be set first, or the !! throws.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val type: Int = Util.inferContentType(uri)
        return when (type) {
            C.TYPE_DASH -> {
                DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(mediaDataSourceFactory!!),
                    buildDataSourceFactory(false)
                )
                    .createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                HlsMediaSource.Factory(mediaDataSourceFactory!!)
                    .createMediaSource(uri)
            }
            C.TYPE_SS -> {
                SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(mediaDataSourceFactory!!),
                    buildDataSourceFactory(false))
                    .createMediaSource(uri)
            }
            // progressive (other) content
            C.TYPE_OTHER -> {
                ProgressiveMediaSource.Factory(mediaDataSourceFactory!!)
                    .createMediaSource(uri)
            }
            else -> {
                // Not reached for the four handled types; any other type throws out of initPlayer
                // and onCreate.
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * true passes BANDWIDTH_METER; false passes null, so those requests do not feed the bandwidth
     * estimate.
     */
    private fun buildDataSourceFactory(useBandwidthMeter: Boolean): DataSource.Factory {
        return buildDataSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
    }

    public fun buildDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        // DefaultDataSourceFactory serves file, asset and content URIs itself and hands http and
        // https to the HTTP factory. The meter, when given, observes the transfers.
        return DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter))
    }

    public fun buildHttpDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): HttpDataSource.Factory {
        // Util.getUserAgent builds the user agent from "ExoPlayerDemo" plus the app's version and
        // device information.
        return DefaultHttpDataSourceFactory(Util.getUserAgent(this, "ExoPlayerDemo"), bandwidthMeter)
    }

}
