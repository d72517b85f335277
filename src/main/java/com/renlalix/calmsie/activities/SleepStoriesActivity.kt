/*
 * Shows a two-column grid of sleep stories parsed from a bundled JSON asset, in a full-screen
 * window, with a banner ad from the provider chosen in Config. onCreate must call fetchStories
 * before setupAdapter, because the adapter is built from the shared Constants.stories list that
 * fetchStories fills. setupAdapter also binds header_iv, which the header mask call at the end of
 * onCreate needs. Both banner paths show the banner_view container when an ad loads and hide it
 * when loading fails.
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
import com.renlalix.calmsie.adapters.StoriesAdapter
import com.renlalix.calmsie.models.Stories
import com.renlalix.calmsie.utils.Constants
import com.renlalix.calmsie.utils.StatusBar
import com.renlalix.calmsie.utils.Utils

import java.io.InputStream

import org.json.JSONArray
import org.json.JSONObject

class SleepStoriesActivity : AppCompatActivity() {

    /**
     * AdMob banner taken from the layout; it stays null unless Admob is the configured provider.
     */
    private var mAdView: com.google.android.gms.ads.AdView? = null
    /**
     * Facebook banner built in code; it stays null unless Facebook is the configured provider.
     */
    private var adView: AdView? = null

    private var recyclerView: RecyclerView? = null
    private lateinit var gridLayoutManager: GridLayoutManager

    private lateinit var storiesAdapters: StoriesAdapter

    /**
     * Bound in setupAdapter, so any read before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var header_iv: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_stories)
        StatusBar.changeStatusBarColor(this, "#5082f6")

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        // fetchStories assigns the list that setupAdapter reads with !!, so these two calls cannot
        // swap.
        fetchStories()
        setupAdapter()

        requestBannerAd()

        Utils.applyMaskToHeader(this, header_iv, R.drawable.sleep_header)
    }

    private fun setupAdapter() {
        header_iv = findViewById(R.id.header_iv)
        recyclerView = findViewById(R.id.recycler_view)
        // A span count of 2 puts two story cards in each row, scrolling top to bottom.
        gridLayoutManager = GridLayoutManager(applicationContext, 2, GridLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.setHasFixedSize(false)

        storiesAdapters = StoriesAdapter(this@SleepStoriesActivity, Constants.stories!!)
        recyclerView?.adapter = storiesAdapters
    }

    /**
     * Reads assets/stories.json into one string, parses it as a JSON array and adds one Stories
     * per element. A parse error is logged and ends the loop, so elements before it stay in the
     * list and later ones are dropped. If opening or parsing the file fails, the list is never
     * reset and keeps its earlier value.
     */
    private fun fetchStories() {
        try {
            val inputStream: InputStream = assets.open("stories.json")
            val jsonString = inputStream.bufferedReader().use { it.readText() }

            val jsonArray = JSONArray(jsonString)
            // A fresh list replaces the old one, so creating the activity again does not add every
            // story twice.
            Constants.stories = ArrayList()

            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                val id: String = jsonObject.getString("_id")
                val title: String = jsonObject.getString("title")
                val cover: String = jsonObject.getString("cover")
                val category: String = jsonObject.getString("story_category")
                val playlist: String = jsonObject.getString("playlist")
                val is_premium: Boolean = jsonObject.getBoolean("is_premium")
                val has_start: Boolean = jsonObject.getBoolean("has_start")
                // optBoolean gives false when is_new is missing. The get calls throw instead,
                // which ends the whole loop.
                val is_new: Boolean = jsonObject.optBoolean("is_new")
                val duration: Double = jsonObject.getDouble("duration")

                Constants.stories!!.add(Stories(id, title, cover, category, playlist, is_premium, has_start, is_new, duration))
            }
        } catch (e: Exception) {
            Log.e("Error", e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // The system can clear this flag while the activity is hidden, so it is set again each
        // time the activity returns.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun requestBannerAd() {
        // Disable only logs. The banner views then keep whatever visibility the layout gives them.
        when(Config.BANNER_TYPE) {
            AdProvider.Admob -> loadAdmobBanner()
            AdProvider.Facebook -> loadFbBanner()
            AdProvider.Disable -> Log.i("tag", "Banner is disabled")
        }
    }

    private fun loadAdmobBanner() {
        val rlBanner = findViewById<RelativeLayout>(R.id.banner_view)
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)

        // While the ad is loading, banner_view keeps its layout visibility until one of these
        // callbacks changes it.
        mAdView!!.adListener = object : AdListener() {

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                rlBanner.visibility = View.GONE
            }

            override fun onAdLoaded() {
                rlBanner.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
            }

        }


    }

    private fun loadFbBanner() {
        // The ad unit id comes from a string resource and the banner is 50dp high. The view is
        // placed inside banner_container, which sits in banner_view.
        adView = com.facebook.ads.AdView(this, resources.getString(R.string.banner_unit), AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        val rlBanner = findViewById<RelativeLayout>(R.id.banner_view)
        adContainer.addView(adView)

        val adListener: com.facebook.ads.AdListener = object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad?, adError: AdError) {
                rlBanner.visibility = View.GONE
            }

            override fun onAdLoaded(ad: Ad?) {
                rlBanner.visibility = View.VISIBLE
            }

            override fun onAdClicked(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        }

        adView!!.loadAd(adView!!.buildLoadAdConfig().withAdListener(adListener).build())
    }

    override fun onDestroy() {
        // The safe call skips this when the Facebook banner was never created. The AdMob view is
        // not destroyed here.
        adView?.destroy()
        super.onDestroy()
    }
}
