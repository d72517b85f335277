/*
 * Runs the home screen. A drawer and a bottom bar open the composer, meditation and sleep-story
 * screens. When the configured background is a video, a looping video and a separate looping
 * soundtrack play behind them. onCreate binds the views, starts the video, requests a banner from
 * the configured network and registers a call-state listener. The video's prepared callback then
 * creates the sound player. The mute choice is stored in shared preferences under
 * Constants.videoSoundMuteKey and read by the call listener, onResume and playVideoSound, while
 * videoSoundPlayerState mirrors it for the mute button.
 */
package com.renlalix.calmsie.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.navigation.NavigationView
import com.renlalix.calmsie.AdProvider
import com.renlalix.calmsie.BackgroundType
import com.renlalix.calmsie.Config
import com.renlalix.calmsie.R
import com.renlalix.calmsie.utils.ADS
import com.renlalix.calmsie.utils.Constants
import com.renlalix.calmsie.utils.StatusBar
import com.renlalix.calmsie.utils.Utils

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomLayout: LinearLayout
    private lateinit var mute_icon: ImageView
    private lateinit var settings_ly: LinearLayout
    private lateinit var meditation_ly: LinearLayout
    private lateinit var stories_ly: LinearLayout
    private lateinit var video_iv: ImageView
    /**
     * Stays null unless playVideo ran, which happens only for a video background; onResume and
     * onStop use that null to skip all playback work.
     */
    private var videoView: VideoView?= null
    /**
     * Created at most once, in playVideoSound after the video first prepares, so it is null until
     * then and every use goes through a safe call.
     */
    private var videoSoundPlayer: MediaPlayer?= null

    private var mAdView: com.google.android.gms.ads.AdView ?= null

    var audioManager: AudioManager?= null

    /**
     * In-memory mirror of the mute toggle; it starts as isPlaying and playVideoSound corrects it
     * from the stored preference, so the first tap on the mute button flips the right way.
     */
    private var videoSoundPlayerState = SoundState.isPlaying
    private lateinit var pref: SharedPreferences
    private var adView: com.facebook.ads.AdView?= null

     /**
      * Assigned in callListener from onCreate; onDestroy relies on that having happened.
      */
     lateinit var telephonyManager: TelephonyManager

    enum class SoundState {
        isPlaying, isPaused
    }


    /**
     * Held in a field so the very same instance can be unregistered with LISTEN_NONE in onDestroy.
     */
    val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            // Sound stops only while ringing and comes back once the call is idle or answered, if
            // the screen is still shown; otherwise onResume brings it back.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // ringing: pause the background sound
                if (videoSoundPlayer != null) {
                    videoSoundPlayer?.pause()
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // idle: resume unless muted
                if (videoSoundPlayer != null) {
                    // Both checks are needed: a user who muted stays muted after the call, and a
                    // call ending while the activity is stopped does not start sound behind
                    // another screen.
                    if (!pref.getBoolean(Constants.videoSoundMuteKey, false) && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        videoSoundPlayer?.start()
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // off-hook: resume unless muted
                if (videoSoundPlayer != null) {
                    if (!pref.getBoolean(Constants.videoSoundMuteKey, false) && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        videoSoundPlayer?.start()
                    }
                }
            }

            super.onCallStateChanged(state, incomingNumber)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        StatusBar.changeStatusBarColor(this, "#27295c")
        // Hides the status bar; onResume sets the same flag again each time the screen returns.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        // Must be assigned before playVideo and callListener, because their callbacks read the
        // mute key from it.
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE)

        // Views are bound before playVideo because its prepared callback touches video_iv and,
        // through playVideoSound, mute_icon.
        initViews()
        if (Config.BACKGROUND_TYPE == BackgroundType.Video) {
            playVideo()
        }
        requestBannerAd()
        callListener()
    }

    private fun initViews() {

        mute_icon           = findViewById(R.id.mute_icon)
        video_iv            = findViewById(R.id.video_iv)
        bottomLayout        = findViewById(R.id.bottomLayout)
        settings_ly         = findViewById(R.id.settings_ly)
        meditation_ly        = findViewById(R.id.meditation_ly)
        stories_ly        = findViewById(R.id.stories_ly)
        drawerLayout        = findViewById(R.id.drawer_layout)
        navigationView      = findViewById(R.id.nav_view)

        navigationView.setNavigationItemSelectedListener(this)
        // With an image background, the mute control is hidden and a still image is shown;
        // playVideo is never called, so videoView stays null.
        if (Config.BACKGROUND_TYPE == BackgroundType.Image) {
            val linear_layout_mute = findViewById<LinearLayout>(R.id.linear_layout_mute)
            linear_layout_mute.visibility = View.GONE
            video_iv.setImageResource(R.drawable.lake_evening)
        }
    }

    private fun requestBannerAd() {
        when(Config.BANNER_TYPE) {
            AdProvider.Facebook -> loadFbBanner()
            AdProvider.Admob -> loadAdmobBanner()
            AdProvider.Disable -> Log.i("tag","Banner is disabled")
        }
    }


    private fun loadAdmobBanner() {
        // The banner area's visibility follows the ad result: the listener shows it on load and
        // hides it on failure.
        val relative_layout_banner: RelativeLayout = findViewById(R.id.banner_view)
        // The AdMob view comes from the layout, whereas the Facebook banner is built in code and
        // added to banner_container.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)

        mAdView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                relative_layout_banner.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                relative_layout_banner.visibility = View.GONE
            }

            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdClosed() {}
        }
    }

    private fun loadFbBanner() {
        // Instantiate an AdView view at Banner
        adView = com.facebook.ads.AdView(this, resources.getString(R.string.banner_unit), AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)

        val relative_layout_banner = findViewById<RelativeLayout>(R.id.banner_view)
        adContainer.addView(adView)
        // Create an AdListener for the AdView, and set the
        // Facebook banner ad listener to the AdListener object.
        val adListener: com.facebook.ads.AdListener = object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad?, adError: AdError) {
// Ad failed to load
                relative_layout_banner.visibility = View.GONE
            }

            override fun onAdLoaded(ad: Ad?) {
// Ad loaded, show the banner ad
                relative_layout_banner.visibility = View.VISIBLE
            }

            override fun onAdClicked(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        }
        // Initiate a request to load an ad

        adView!!.loadAd(
            adView!!.buildLoadAdConfig()
                .withAdListener(adListener)
                .build()
        )
    }

    /**
     * Returning true for every id, including ones not matched here, reports the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.meditation -> startMeditation()

            R.id.sleep -> {
                startStories()
            }

            R.id.composer -> startComposers()

            R.id.about -> {
                Toast.makeText(this, resources.getString(R.string.app_name), Toast.LENGTH_SHORT).show()
            }

            R.id.share -> Utils.share(this)

            R.id.rate -> rate()
        }

        return true
    }

    fun callListener() {
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(
            phoneStateListener,
            PhoneStateListener.LISTEN_CALL_STATE
        )
    }

    override fun onPause() {
        // The drawer is closed 100 ms later through a posted task rather than at once, so it is
        // already shut when the user comes back from a screen opened from the drawer.
        val handler = Handler()
        handler.postDelayed(
            { drawerLayout.closeDrawer(Gravity.START) }, 100
        )
        super.onPause()
    }

    override fun onDestroy() {
        // Stops call callbacks, which would otherwise keep reaching this activity's player after
        // destruction.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        adView?.destroy()
        videoSoundPlayer?.release()

        // Clears the interstitial state kept in ADS, which the screen launchers below use.
        ADS.destroyFBInterstitial()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is shut.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // Runs only when a video background exists; the sound resumes unless the mute preference
        // is true, and the safe call skips it if the video has not prepared yet.
        if (videoView != null) {
            videoView?.start()
            if (!pref.getBoolean(Constants.videoSoundMuteKey, false)) {
                videoSoundPlayer?.start()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (videoView != null) {
            videoView?.pause()
            videoSoundPlayer?.pause()
            // The still image covers the paused video while the screen is not visible.
            video_iv.visibility = View.VISIBLE // show image if video is paused
        }
    }

    /**
     * Dispatches on the tapped view's string tag: "0" opens the drawer, "1" composers, "2"
     * meditation, "3" stories, "4" toggles sound; any other tag does nothing.
     */
    fun bottomMenuTapped(view: View) {
        if (view.tag == "0") {
            drawerLayout.openDrawer(Gravity.START)
        } else if (view.tag == "1") {
            startComposers()
        } else if (view.tag == "2") {
            startMeditation()
        } else if (view.tag == "3") {
            startStories()
        } else if (view.tag == "4") {
            // The toggle reads the in-memory state, not the preference. For example, while
            // isPlaying, a tap pauses the sound, sets isPaused, shows the mute icon and stores
            // true; the next tap reverses all four.
            if (Config.BACKGROUND_TYPE == BackgroundType.Video) {
                if (videoSoundPlayerState == SoundState.isPlaying) {
                    videoSoundPlayer?.pause()
                    videoSoundPlayerState = SoundState.isPaused
                    mute_icon.setImageResource(R.drawable.mute)
                    pref.edit().putBoolean(Constants.videoSoundMuteKey, true).apply()
                } else {
                    videoSoundPlayer?.start()
                    videoSoundPlayerState = SoundState.isPlaying
                    mute_icon.setImageResource(R.drawable.unmute)
                    pref.edit().putBoolean(Constants.videoSoundMuteKey, false).apply()
                }
            }
        }
    }

    /**
     * Each launcher starts the target screen first and then asks ADS to show an interstitial with
     * this activity as context.
     */
    private fun startComposers() {
        startActivity(Intent(this@MainActivity, ComposersActivity::class.java))
        ADS.showInterstitial(this)
    }

    private fun startMeditation() {
        startActivity(Intent(this@MainActivity, MeditationActivity::class.java))
        ADS.showInterstitial(this)
    }

    private fun startStories() {
        startActivity(Intent(this@MainActivity, SleepStoriesActivity::class.java))
        ADS.showInterstitial(this)
    }

    private fun rate() {
        // The market scheme needs an installed store app; when none can handle it, the
        // ActivityNotFoundException is caught and a toast is shown instead of crashing.
        val uri = Uri.parse("market://details?id=$packageName")
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, "Impossible to find an application for the market", Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun playVideo() {
        // The raw video resource is chosen by numeric id according to the device's API level.
        var videoPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            "android.resource://$packageName/2131820567"
        } else {
            "android.resource://$packageName/2131820568"
        }
        if(Build.VERSION.CODENAME == "REL") {
            videoPath = "android.resource://$packageName/2131820568"
        }

        videoView = findViewById(R.id.bg_video)

        videoView?.apply {
            setVideoPath(videoPath)
            setBackgroundColor(Color.TRANSPARENT)

            // On prepare, the video is set to loop, the placeholder image is hidden, and the video
            // starts; only then is the soundtrack started, so sound never precedes a ready video.
            setOnPreparedListener {
                it?.apply {
                    isLooping = true
                    video_iv.visibility = View.INVISIBLE
                }

                videoView?.requestFocus()
                videoView?.start()
                playVideoSound()
            }
        }
    }


    private fun playVideoSound() {

        // If the prepared callback runs more than once, this early return keeps a single player
        // instead of stacking a new one each time.
        if (videoSoundPlayer != null) {
            return
        }

        // MediaPlayer.create may return null, so the following calls use safe calls and are
        // skipped in that case.
        videoSoundPlayer = MediaPlayer.create(this, R.raw.a_harbour)

        videoSoundPlayer?.apply {
            isLooping = true
            start()
        }
        videoSoundPlayerState = SoundState.isPlaying

        // The stored mute flag is applied right after starting, so a user who muted earlier ends
        // with a paused player, isPaused state and the mute icon, matching what bottomMenuTapped
        // expects.
        if (pref.getBoolean(Constants.videoSoundMuteKey, false)){
            videoSoundPlayer?.pause()
            videoSoundPlayerState = SoundState.isPaused
            mute_icon.setImageResource(R.drawable.mute)
        }

    }

}
