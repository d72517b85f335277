/*
 * Loads meditation entries from the bundled "meditation.json" asset into the shared
 * Constants.meditations list, shows them through MeditationAdapter in a single-column list under a
 * masked header image, and requests a banner ad from the provider chosen by Config.BANNER_TYPE.
 * onCreate must run fetchMeditations before setupAdapter, because the adapter reads the list with
 * !!, and setupAdapter before the header mask, because it binds headerIv. Each ad path shows the
 * banner container when an ad loads and hides it when loading fails. onDestroy frees the Facebook
 * ad view.
 */
package com.renlalix.calmsie.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.renlalix.calmsie.AdProvider
import com.renlalix.calmsie.Config
import com.renlalix.calmsie.R
import com.renlalix.calmsie.adapters.MeditationAdapter
import com.renlalix.calmsie.models.Meditation
import com.renlalix.calmsie.utils.Constants
import com.renlalix.calmsie.utils.StatusBar
import com.renlalix.calmsie.utils.Utils
import org.json.JSONArray

class MeditationActivity : AppCompatActivity() {

    private var recyclerView: RecyclerView? = null
    private var meditationsAdapters: MeditationAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * Assigned in setupAdapter; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var headerIv: ImageView

    /**
     * Facebook banner, created only when that provider is selected; otherwise it stays null.
     */
    private var adView: AdView? = null
    /**
     * AdMob banner taken from the layout; set only on the AdMob path.
     */
    private var mAdView: com.google.android.gms.ads.AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meditation)
        StatusBar.changeStatusBarColor(this, "#5082f6")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        actionBar?.hide()

        fetchMeditations()
        setupAdapter()

        requestBannerAd()

        Utils.applyMaskToHeader(this, headerIv, R.drawable.meditation_header)
    }

    override fun onResume() {
        super.onResume()
        // The fullscreen flag set in onCreate is applied again on every resume, so returning to
        // the screen hides the status bar again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Keys read with get* are required and throw if missing or mistyped; tag and description fall
     * back to empty strings and is_new to false. Any exception is only logged, so the list keeps
     * the entries parsed before the failing one.
     */
    private fun fetchMeditations() {
        try {
            val json = assets.open("meditation.json").bufferedReader().use{it.readText()}
            val data = JSONArray(json)
            // The list is replaced rather than appended to, so re-creating the activity does not
            // duplicate entries.
            Constants.meditations = arrayListOf()
            for (i in 0 until data.length()) {
                val mItem = data.getJSONObject(i)
                val id = mItem.getString("id")
                val name = mItem.getString("name")
                val demoSoundLink = mItem.getString("demo_sound_url")
                val imageUrl = mItem.getString("image_url")
                val tag = mItem.optString("tag")
                val description = mItem.optString("description")
                val isPremium = mItem.getBoolean("is_premium")
                val hasStart = mItem.getBoolean("has_start")
                val newSeen = mItem.optBoolean("is_new")
                val duration = mItem.getDouble("duration")

                val item = Meditation(id, name, demoSoundLink, imageUrl, tag, description, isPremium, hasStart, newSeen, duration)
                Constants.meditations!!.add(item)
            }
        } catch (e: Exception) {
            Log.e("Error", e.toString())
        }
    }

    private fun setupAdapter() {
        headerIv = findViewById(R.id.header_iv)
        recyclerView = findViewById(R.id.recycler_view)

        // A span count of 1 with vertical orientation makes a plain one-column list.
        gridLayoutManager = GridLayoutManager(applicationContext, 1, GridLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.setHasFixedSize(false)

        meditationsAdapters = MeditationAdapter(this, Constants.meditations!!)
        recyclerView?.adapter = meditationsAdapters
    }

    private fun requestBannerAd() {
        // A when over every AdProvider value; Disable only logs and leaves the banner layout as
        // the XML defines it.
        when (Config.BANNER_TYPE) {
            AdProvider.Admob -> loadAdmobBanner()
            AdProvider.Facebook -> loadFbBanner()
            AdProvider.Disable -> Log.i("tag", "Banner is disabled")
        }
    }

    private fun loadAdmobBanner() {
        val bannerView = findViewById<RelativeLayout>(R.id.banner_view)
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        // The listener is attached after loadAd and only toggles the visibility of the surrounding
        // banner_view container.
        mAdView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                bannerView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                bannerView.visibility = View.GONE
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
        }
    }

    private fun loadFbBanner() {
        // Built in code from the banner_unit string resource with a fixed 50dp height, then added
        // to banner_container.
        adView = AdView(this, resources.getString(R.string.banner_unit), AdSize.BANNER_HEIGHT_50)

        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        val bannerView = findViewById<RelativeLayout>(R.id.banner_view)
        adContainer.addView(adView)

        val adListener = object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad?, adError: AdError) {
                bannerView.visibility = View.GONE
            }

            override fun onAdLoaded(ad: Ad?) {
                bannerView.visibility = View.VISIBLE
            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }

        // The listener reaches the Facebook view through the load config rather than a setter.
        val loadAdConfig = adView!!.buildLoadAdConfig().withAdListener(adListener).build()
        adView!!.loadAd(loadAdConfig)
    }

    override fun onDestroy() {
        // The safe call skips this when the Facebook path never ran; destroy comes before
        // super.onDestroy.
        adView?.destroy()
        super.onDestroy()
    }

}
