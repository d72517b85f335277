/*
 * Plays one meditation or story streamed from a URL, with cover art, a countdown button, seek and
 * volume bars and an optional banner ad. onCreate binds the views, decodes the item from a JSON
 * intent extra, registers streamAudioPlayerCallback with the shared PlayerService instance and
 * then requests the ad. The service pushes progress back through that callback, which redraws the
 * labels and the seek bar. Play/pause taps branch on the static PlayerService.playerState, so the
 * buttons follow state kept by the service rather than by this activity. onResume and onPause
 * start and stop the service's update runnable on its handler, and onDestroy stops and releases
 * the player.
 */
package com.renlalix.calmsie.activities

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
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

import java.io.IOException
import java.util.concurrent.TimeUnit

class PlayerActivity : AppCompatActivity() {


    lateinit var tDurationLabel: TextView
    lateinit var descriptionLabel: TextView
    lateinit var titleLabel: TextView
    lateinit var cTimeLabel : TextView
    lateinit var audioSeekBar: SeekBar
    lateinit var volumeSeekBar: SeekBar
    lateinit var CDButton: Button
    lateinit var PPButton: Button
    lateinit var coverImageView: ImageView
    lateinit var logoImageView: ImageView
    lateinit var seekBar_layout: LinearLayout
    lateinit var volumeSeekBar_layout: LinearLayout

    /**
     * Stream URL passed to playItem on the first play; it stays empty if neither intent extra is
     * present.
     */
    private var soundUrl:String = ""
    /**
     * Idle label for CDButton, built from the item duration in getIntents, for example "12
     * Minutes"; it replaces the countdown when playback is not running.
     */
    private var CDBText = ""
    private var audioPlayer:PlayerService? = null
    private var animationUtil:AnimationUtil? = null
    private var pausedByCall = false

    private var has_start = false  // When set, seeking before 4070 ms is blocked.

    /**
     * Decoded from the intent in getIntents; when both items are present, the meditation drives
     * the screen.
     */
    private var storyItem: Stories?   = null
    private var meditationItem: Meditation? = null

    private var mAdView: com.google.android.gms.ads.AdView? = null
    /**
     * Audience Network banner created in code; mAdView above is the Admob view taken from the
     * layout.
     */
    private var adView: AdView? = null

    /**
     * Returns true only when there is an active network that reports itself connected; a null
     * active network counts as offline. playPauseHandler checks it before every tap.
     */
    fun isConnected(context: Context): Boolean {
        val cManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cManager.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Registered with the service in initPlayer; every method here writes to views, so it relies
     * on initViews having bound them.
     */
    private val streamAudioPlayerCallback = object: PlayerService.StreamAudioPlayerCallback {
        // Ends the loading spin; showProgress(false) then picks the icon and bar visibility from
        // the service state.
        override fun playerPrepared() { show("BUFFERING COMPLETE......"); showProgress(false)  }
        // The time argument is shown as given; cD and tD are the current and total positions in
        // milliseconds, narrowed to Int for the seek bar.
        override fun updateInfo(time: String, cD: Long, tD: Long) {

            // Updating Seek Bar
            audioSeekBar.max = tD.toInt()
            audioSeekBar.progress = cD.toInt()

            // Minutes plus leftover seconds: for tD = 754000, toMinutes gives 12 and toSeconds
            // gives 754 - 720 = 34, so the label is "12:34 ".
            val totalDuration = String.format("%02d:%02d ",
            TimeUnit.MILLISECONDS.toMinutes(tD),
            TimeUnit.MILLISECONDS.toSeconds(tD) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tD))
            )
            // Time left: with cD = 120000 and tD = 754000 this is 634000 ms, shown on the button
            // as "-10:34 ".
            val countDownTime = tD - cD
            val minusDuration = String.format("%02d:%02d ",
                TimeUnit.MILLISECONDS.toMinutes(countDownTime),
                TimeUnit.MILLISECONDS.toSeconds(countDownTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(countDownTime))
            )
            cTimeLabel.text = time
            tDurationLabel.text = totalDuration
            CDButton.text = "-" + minusDuration
            // After completion, the duration label replaces the countdown that was just written.
            if(PlayerService.playerState == PlayerState.isCompleted) {  CDButton.text = CDBText}
        }
        // Restores the idle label and the play icon, so the next tap takes the isCompleted branch
        // of playPauseHandler.
        override fun itemComplete() { CDButton.text = CDBText;  PPButton.setBackgroundResource(R.drawable.play_fill); show("FINISHED PLAYING......") }
        override fun playerError() { show("Error while playing......") }
        override fun playerProgress(offsetInMilliseconds: Long, percent: Float) {
        }
    }


    /**
     * initViews must run before getIntents and initPlayer, because both write to lateinit views
     * and would throw if those were still unbound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        val decorView = window.decorView
        // Hides the status bar; onResume sets the flag again when the activity returns.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()

        animationUtil = AnimationUtil(this)

        initViews()
        getIntents()
        initPlayer()
        requestBannerAd()
    }

    /**
     * Both extras are JSON strings decoded with Gson; if neither is present, every field keeps its
     * default and CDButton gets an empty label.
     */
    private fun getIntents() {
        val meditationJson = intent.getStringExtra("meditationItem")
        val storyJson = intent.getStringExtra("storyItem")

        if (meditationJson != null) {
            meditationItem = Gson().fromJson(meditationJson, Meditation::class.java)
        }

        if (storyJson != null) {
            storyItem = Gson().fromJson(storyJson, Stories::class.java)
        }

        if (meditationItem != null) { // If Meditation is opened

            Picasso.get()
                .load(meditationItem!!.image_url)
                .into(coverImageView)

            // Loads the same image a second time for the logo, cropped to a 328 by 328 square.
            Picasso.get()
                .load(meditationItem!!.image_url)
                .resize(328, 328)
                .centerCrop()
                .into(logoImageView)

            titleLabel.text = meditationItem!!.name
            descriptionLabel.text = meditationItem!!.description
            // Duration divided by 60 and truncated, so a duration of 754 gives "12 Minutes".
            CDBText = "${(meditationItem!!.duration / 60).toInt()} Minutes"
            soundUrl = meditationItem!!.demo_sound_url
            has_start = meditationItem!!.has_start

        } else if (storyItem != null) {

            Picasso.get()
                .load(storyItem!!.cover)
                .into(coverImageView)

            Picasso.get()
                .load(storyItem!!.cover)
                .resize(328, 328)
                .centerCrop()
                .into(logoImageView)

            titleLabel.text = storyItem!!.title
            descriptionLabel.text = storyItem!!.title
            CDBText = "${(storyItem!!.duration / 60).toInt()} Minutes"
            // For stories, the playlist value is the URL that gets streamed.
            soundUrl = storyItem!!.playlist
            has_start = storyItem!!.has_start
        }


        CDButton.text = CDBText
    }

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
        volumeSeekBar_layout = findViewById(R.id.volumeSeekBar_layout)

        audioSeekBar = findViewById(R.id.audioSeekBar)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)

        audioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Holds the thumb at Constants.startDuration or later when the item has a start
                // section. This also runs for programmatic updates from updateInfo, and resetting
                // the progress re-enters this method with a value that passes the check.
                if(has_start && progress < Constants.startDuration) {
                    seekBar?.progress = Constants.startDuration
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            // Seeks only when the thumb is released, not on every step of a drag; the progress is
            // in milliseconds because max was set to tD.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if(seekBar != null)
                    audioPlayer?.seekAudioTo(seekBar.progress)
            }

        })

        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags reach the service, and the raw progress value is passed to
                // changeAudioVolume.
                if(fromUser && seekBar != null)
                    audioPlayer?.changeAudioVolume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })
    }

    /*
    * Admob / FB audience network Banner Ad Requests Goes Below
    * */
    private fun requestBannerAd()
    {
        // Config.BANNER_TYPE selects one provider; Disable only logs and leaves the banner area as
        // the layout defines it.
        when (Config.BANNER_TYPE) {
            AdProvider.Admob -> loadAdmobBanner()
            AdProvider.Facebook -> loadFbBanner()
            AdProvider.Disable -> Log.i("tag", "Banner is disabled")
        }
    }
    private fun loadAdmobBanner() {
        // The banner wrapper is shown only once an ad loads and is hidden if loading fails.
        val layout = findViewById<RelativeLayout>(R.id.banner_view)
        mAdView  = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        mAdView!!.adListener = object: com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() { layout.visibility =  View.VISIBLE }
            override fun onAdFailedToLoad(adError: LoadAdError) {layout.visibility =  View.GONE }
            override fun onAdOpened() { }
            override fun onAdClicked() { }
            override fun onAdClosed() { }
        }
    }
    private fun loadFbBanner()
    {
        // Built with the unit id from string resources at 50dp height, then added to
        // banner_container before loading.
        adView = AdView(this, resources.getString(R.string.banner_unit), AdSize.BANNER_HEIGHT_50)
        val  adContainer = findViewById<LinearLayout>(R.id.banner_container)
        val layout = findViewById<RelativeLayout>(R.id.banner_view)
        adContainer.addView(adView)
        val listener = object: com.facebook.ads.AdListener {
            override fun onError(ad: Ad?, adError: AdError) {layout.visibility =  View.GONE }
            override fun onAdLoaded(ad: Ad?) { layout.visibility =  View.VISIBLE}
            override fun onAdClicked(ad: Ad?) { }
            override fun onLoggingImpression(ad: Ad?) { }
        }
        // Request an ad
        adView?.loadAd(adView?.buildLoadAdConfig()?.withAdListener(listener)?.build())
    }


    fun show(message: String) {
    }

    /**
     * true hides both bars and spins the loader icon on PPButton. false stops the spin: a playing
     * or paused state shows the bars with the pause or play icon, and any other state hides the
     * bars and leaves the icon unchanged.
     */
    fun showProgress(status: Boolean) {
        if(status) {
            seekBar_layout.visibility = View.INVISIBLE
            volumeSeekBar_layout.visibility = View.INVISIBLE
            PPButton.setBackgroundResource(R.drawable.play_loader)
            animationUtil?.rotateImage(PPButton)

        } else {
            // is not in progress
            animationUtil?.stopRotatingImage()

            if(PlayerService.playerState == PlayerState.isPlaying) {
                PPButton.setBackgroundResource(R.drawable.pause_fill)
                seekBar_layout.visibility = View.VISIBLE
                volumeSeekBar_layout.visibility = View.VISIBLE
            } else if(PlayerService.playerState == PlayerState.isPaused) {
                PPButton.setBackgroundResource(R.drawable.play_fill)
                seekBar_layout.visibility = View.VISIBLE
                volumeSeekBar_layout.visibility = View.VISIBLE
            } else {
                seekBar_layout.visibility = View.INVISIBLE
                volumeSeekBar_layout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Takes the shared service instance and attaches this activity's callback; the buttons stay
     * idle until the first tap starts a stream.
     */
    fun initPlayer() {
        // initialize the player
        audioPlayer = PlayerService.getInstance(this)
        audioPlayer?.addCallback(streamAudioPlayerCallback)
        show("BUFFERING......")
        showProgress(false)
    }

    fun stopStream() {
        // The pending update runnable is removed before stop and release, so no further progress
        // updates are posted to this activity.
        if(audioPlayer?.runnable != null) audioPlayer?.handler?.removeCallbacks(audioPlayer?.runnable!!)
        audioPlayer?.stop()
        audioPlayer?.release()
        showProgress(false)
    }

    /**
     * An offline tap only shows the dialog. A stopped player starts streaming soundUrl with a
     * spinner, a playing one pauses, a paused one resumes through playNew, a completed one
     * replays, and any other state is ignored.
     */
    @Throws(IOException::class)
    fun playPauseHandler(view: View) {

        if(!isConnected(this)) {
            noInternetDialog(); return
        }

        when (PlayerService.playerState) {
            PlayerState.isStopped -> {
                showPlayerView()
            }
            PlayerState.isPlaying -> {
                audioPlayer?.pause()
                PPButton.setBackgroundResource(R.drawable.play_fill)
            }
            PlayerState.isPaused -> {
                audioPlayer?.playNew()
                PPButton.setBackgroundResource(R.drawable.pause_fill)
            }
            PlayerState.isCompleted -> {
                replayMeditation()
            }
            else -> return
        }
    }

    @Throws(IOException::class)
    private fun showPlayerView()
    {
        // show the player view
        audioPlayer?.playItem(soundUrl, has_start)
        showProgress(true)
    }

    private fun replayMeditation()
    {
        // replay the track
        PPButton.setBackgroundResource(R.drawable.pause_fill)
        // Replay uses playNew, the same call that resumes from pause; the pause icon is set first,
        // before the service reports anything.
        audioPlayer?.playNew()
    }

    fun shareHandler(view: View) {
        Utils.share(this)
    }

    public fun favouriteHandler(view: View) {
    }


    /**
     * The dialog can be cancelled, and its single OK button only dismisses it.
     */
    private fun noInternetDialog() {
        /** Alert about the missing internet connection **/
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No Internet!")
        builder.setMessage("No internet connection was detected on your device. Please establish an internet connection and try again.")
        builder.setCancelable(true)
        builder.setNegativeButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // resume progress updates
        if(audioPlayer?.runnable != null) audioPlayer?.handler?.postDelayed(audioPlayer?.runnable!!, Constants.UPDATE_FRAME)
    }

    override fun onPause() {
        // stop progress updates
        if(audioPlayer?.runnable != null) audioPlayer?.handler?.removeCallbacks(audioPlayer?.runnable!!)
        super.onPause()
    }

    override fun onDestroy() {
        // The Audience Network banner is destroyed before the stream is stopped and released.
        adView?.destroy()
        stopStream()
        super.onDestroy()
    }


}
