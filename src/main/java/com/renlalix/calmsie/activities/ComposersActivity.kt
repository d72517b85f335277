/*
 * Shows a horizontal grid of sound entries loaded from the bundled sounds.json and controls the
 * sounds that are currently playing. onCreate binds the footer views, fills the shared
 * Constants.composers list, hands it to ComposerAdapter and then requests a banner ad from the
 * provider named in Config. The companion object keeps the footer views, the adapters and the
 * mixer dialog as static state, so other code can refresh the footer and mixer through
 * updateMixer. The mixer dialog lists the entries whose demo_sound_url is a key in
 * MultiplayerService.playingComposers, with a volume slider and a delete button for each.
 */
package com.renlalix.calmsie.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.squareup.picasso.Picasso
import com.renlalix.calmsie.AdProvider
import com.renlalix.calmsie.Config
import com.renlalix.calmsie.R
import com.renlalix.calmsie.adapters.ComposerAdapter
import com.renlalix.calmsie.models.Composer
import com.renlalix.calmsie.service.JSONService
import com.renlalix.calmsie.service.MultiplayerService
import com.renlalix.calmsie.utils.Constants
import com.renlalix.calmsie.utils.StatusBar
import org.json.JSONArray

class ComposersActivity : AppCompatActivity() {

    private var gridLayoutManager: GridLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Used only when Config.BANNER_TYPE is Facebook; onDestroy releases it.
     */
    private var adView: com.facebook.ads.AdView? = null
    /**
     * Used only when Config.BANNER_TYPE is Admob; it is taken from the layout rather than created
     * in code.
     */
    private var mAdView: com.google.android.gms.ads.AdView? = null

    /**
     * The order of the calls below matters. context and the lateinit views must be set before any
     * companion function runs, and fetchComposers must fill Constants.composers before
     * setupComposers hands that list to the grid adapter.
     */
    @SuppressLint("WrongViewCast")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_composers)
        StatusBar.changeStatusBarColor(this, "#03174C")
        window.decorView.systemUiVisibility =View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()

        // Stored in the companion so the static helpers and MixerAdapter can reach a Context; it
        // is replaced each time the activity is created.
        context = this

        initViews()
        fetchComposers()
        setupComposers()
        requestBannerAd()
    }

    private fun initViews(){
        mixerCountLabel = findViewById(R.id.mixerCountLabel)
        mixerButton = findViewById(R.id.mixerButton)
        favouriteButton = findViewById(R.id.favouriteButton)
        playPauseButton = findViewById(R.id.playPauseButton)
        clearButton = findViewById(R.id.clearButton)
        tapLabel = findViewById(R.id.tap_on_sound)

        // Shifts the count label 42 pixels left and 30 pixels up from its laid-out position.
        mixerCountLabel.translationX = -42F
        mixerCountLabel.translationY = -30F
        // Sets the enabled or dimmed footer state for the current contents of playingComposers
        // before the user has touched anything.
        footerVisibility()

    }

    private fun requestBannerAd(){
        // Only one provider is loaded, and Disable just logs.
        when(Config.BANNER_TYPE){
            AdProvider.Disable -> Log.i("tag","Banner is disabled")
            AdProvider.Admob -> loadAdmobBanner()
            AdProvider.Facebook -> loadFbBanner()
        }
    }

    private fun loadAdmobBanner(){
        val adContainer: RelativeLayout = findViewById(R.id.banner_view)
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        mAdView!!.adListener = object : AdListener() {
            // The banner container is shown only after an ad has actually loaded, and it is hidden
            // again if loading fails.
            override fun onAdLoaded() { adContainer.visibility = View.VISIBLE }
            override fun onAdFailedToLoad(adError: LoadAdError) { adContainer.visibility = View.GONE }
            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdClosed() {}
        }
    }
    private fun loadFbBanner(){
        // Unlike the AdMob view, this ad view is built in code from the banner_unit string and
        // added to banner_container at runtime.
        adView = com.facebook.ads.AdView(
            this,
            resources.getString(R.string.banner_unit),
            com.facebook.ads.AdSize.BANNER_HEIGHT_50
        )
        val adContainer: LinearLayout = findViewById(R.id.banner_container)
        val adContainerRelative: RelativeLayout = findViewById(R.id.banner_view)
        adContainer.addView(adView)

        val adListener: com.facebook.ads.AdListener = object : com.facebook.ads.AdListener {
            // Visibility is switched on the outer RelativeLayout, not on the LinearLayout that
            // holds the ad view.
            override fun onError(ad: Ad, adError: AdError) { adContainerRelative.visibility = View.GONE }
            override fun onAdLoaded(ad: Ad) { adContainerRelative.visibility = View.VISIBLE }

            override fun onAdClicked(ad: Ad) {}
            override fun onLoggingImpression(ad: Ad) {}
        }
        val loadAdConfig = adView!!.buildLoadAdConfig().withAdListener(adListener).build()
        adView!!.loadAd(loadAdConfig)
    }

    public override fun onResume() {
        super.onResume()
        // Reapplies the fullscreen flag when the activity comes back to the foreground, because
        // setting it in onCreate alone does not keep it.
        window.decorView.systemUiVisibility =View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun setupMixerListView(){
        // A new adapter is created each time the mixer dialog opens; it reads the companion's
        // playingComposersMixer list.
        mixerAdapters = MixerAdapter(this)
        mixerListView.adapter = mixerAdapters
    }

    /**
     * Has the View parameter that a layout onClick handler needs; the sounds are cleared only when
     * the user confirms in the dialog.
     */
    fun clearAllButtonAction(view: View){

        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle("Are you sure ?")
        alertDialog.setMessage("This will clear all your currenty enabled sounds.")
        alertDialog.setPositiveButton(R.string.yes) { dialog, _ ->
            clearAllSounds()
            dialog.dismiss()
        }
        alertDialog.setNegativeButton(R.string.no) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()

    }
    private fun clearAllSounds(){

        // Clears the chosen flag on every entry in the shared list, then stops all playback.
        Constants.composers?.forEach {
            if(it.isChosen == true){
                val index = Constants.composers?.indexOf(it) ?: 0
                Constants.composers!![index].isChosen = false
            }
        }
        MultiplayerService.stopAllSounds {}
    }

    public override fun onDestroy() {
        // Stops all playback so sounds do not outlive the screen.
        MultiplayerService.stopAllSounds {}
        adView?.destroy()
        super.onDestroy()
    }
    fun favouriteButtonAction(view: View){
        // Does nothing while no sound is playing.
        if(MultiplayerService.playingComposers.isNullOrEmpty()) { return }
        JSONService.savePlayingComposersIntoFavourite("Test Name")
    }

    fun playPauseButton(view: View){
        // The icon is switched before the state is toggled. If playback is paused now it will
        // resume, so the pause icon is shown, and the other way round.
        if(MultiplayerService.composersState == MultiplayerService.ComposersState.arePaused)
            playPauseButton.setBackgroundResource(R.drawable.pause_stroke)
        else
            playPauseButton.setBackgroundResource(R.drawable.play_stroke)
        MultiplayerService.playPauseComposers()
    }

    fun mixerHasBeenTapped(view: View){
        showMixerAlert()
    }

    private fun showMixerAlert() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val subView = inflater.inflate(R.layout.dialog_mixer, null)
        alertDialogBuilder.setView(subView)

        // mixerListView must be assigned before setupMixerListView attaches the adapter to it.
        mixerListView = subView.findViewById(R.id.mixer_list_view)
        setupMixerListView()

        // Stored in the companion so that MixerAdapter.stopItem can dismiss the dialog once the
        // last sound is removed.
        mixerAlertDialog = alertDialogBuilder.show()

        val doneButton: Button = subView.findViewById(R.id.done)
        doneButton.setOnClickListener {
            mixerAlertDialog.dismiss()
        }
        val saveButton: Button = subView.findViewById(R.id.save)
        // The save button only closes the dialog, the same as done.
        saveButton.setOnClickListener {
            mixerAlertDialog.dismiss()
        }

    }

    private fun fetchComposers() {
        try {
            // Reads the whole sounds.json asset, which must be a top-level JSON array of objects.
            val json: String = assets.open("sounds.json").bufferedReader().use { it.readText() }
            val jsonArray = JSONArray(json)
            // Replaces the shared list with a new one on every call.
            Constants.composers = ArrayList<Composer>()

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // getString throws on a missing key, so one bad entry ends the loop. Entries
                // before it stay in the list and the error is only logged.
                val id = jsonObject.getString("id")
                val name = jsonObject.getString("name")
                val demo_sound_url = jsonObject.getString("demo_sound_url")
                val image_url = jsonObject.getString("image_url")
                val sub_title = jsonObject.getString("sub_title")
                val description = jsonObject.getString("description")
                val description_author = jsonObject.getString("description_author")
                val mask_color = jsonObject.getString("mask_color")
                // optBoolean falls back to false when the key is absent, so these two flags are
                // optional in the JSON.
                val is_new = jsonObject.optBoolean("is_new")
                val is_premium = jsonObject.optBoolean("is_premium")

                // The last two arguments are the same fixed values for every entry.
                val composer = Composer(id,name,demo_sound_url,image_url,sub_title,description,description_author,mask_color,is_premium,is_new,false,0.5)
                Constants.composers!!.add(composer)

            }
        } catch (e: Exception) {
            Log.e("Error", e.toString())
        }
    }

    private fun setupComposers(){
        recyclerView = findViewById(R.id.recycler_view_item)
        // With HORIZONTAL orientation the span count of 4 gives four rows, and the grid scrolls
        // sideways.
        gridLayoutManager = GridLayoutManager(applicationContext, 4, GridLayoutManager.HORIZONTAL, false)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.setHasFixedSize(true)
        // Uses the same list object that fetchComposers filled, so later changes to
        // Constants.composers show up after notifyDataSetChanged.
        composerAdapters = ComposerAdapter(applicationContext, Constants.composers!!)
        recyclerView?.adapter = composerAdapters
    }

    /**
     * Static state shared by the activity, MixerAdapter and any caller of updateMixer; the views
     * are lateinit and must be bound by initViews before use.
     */
    companion object {

        lateinit var context: Context
        private lateinit var mixerButton: Button
        private lateinit var favouriteButton: Button
        private lateinit var playPauseButton: Button
        private lateinit var clearButton: Button
        private lateinit var mixerCountLabel: TextView
        private lateinit var tapLabel: TextView
        private var mixerAdapters: MixerAdapter? = null
        var composerAdapters: ComposerAdapter? = null
        private lateinit var mixerListView: ListView

        /**
         * Rebuilt by updateMixerTableView; MixerAdapter reads its size and items from this list.
         */
        var playingComposersMixer: MutableList<Composer> = ArrayList()
        lateinit var mixerAlertDialog: AlertDialog

        /**
         * Refreshes the count badge, the footer state and the mixer list in that order. For
         * example, with 3 entries in playingComposers the badge shows "3".
         */
        fun updateMixer(){

            // When nothing is playing only the badge is hidden here; footerVisibility then
            // disables and dims the buttons.
            if (MultiplayerService.playingComposers.isNullOrEmpty()) {
                mixerCountLabel.visibility = View.INVISIBLE
            } else {
                mixerCountLabel.text = MultiplayerService.playingComposers.size.toString()
                mixerButton.visibility = View.VISIBLE
                mixerCountLabel.visibility = View.VISIBLE
            }
            footerVisibility()
            updateMixerTableView()
        }

        /**
         * Dims the buttons to half opacity and disables them when nothing is playing, and shows
         * the tap hint in place of the play/pause button.
         */
        private fun footerVisibility(){
            if (MultiplayerService.playingComposers.isNullOrEmpty()) {
                mixerButton.alpha = 0.5f
                favouriteButton.alpha = 0.5f
                clearButton.alpha = 0.5f
                mixerButton.isEnabled = false
                favouriteButton.isEnabled = false
                clearButton.isEnabled = false
                playPauseButton.visibility = View.INVISIBLE
                tapLabel.visibility = View.VISIBLE

            } else {
                mixerButton.alpha = 1.0f
                favouriteButton.alpha = 1.0f
                clearButton.alpha = 1.0f
                mixerButton.isEnabled = true
                favouriteButton.isEnabled = true
                clearButton.isEnabled = true
                playPauseButton.visibility = View.VISIBLE
                tapLabel.visibility = View.INVISIBLE
            }
        }
        fun updateMixerTableView(){
            // Cleared first so that each call rebuilds the list from the current playback map.
            playingComposersMixer.clear()
            // The map keys are demo sound URLs. Each key is matched against every entry, so the
            // list follows the map's iteration order.
            MultiplayerService.playingComposers.forEach{
                val url = it.key
                Constants.composers?.forEach {
                    if(it.demo_sound_url == url){
                        playingComposersMixer.add(it)
                    }
                }
            }
            // Null until the mixer dialog has been opened once.
            mixerAdapters?.notifyDataSetChanged()
        }
    }

    class MixerAdapter(context: Context): BaseAdapter(){

        override fun getCount(): Int {
            // The row count comes from the companion list, not from any data passed to the
            // adapter.
            return playingComposersMixer.size
        }

        override fun getItem(position: Int): Any {
            return "TEST"
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The constructor parameter is not visible inside member functions, so this context is
            // the companion's activity context. A fresh row is inflated on every call and
            // convertView is not reused.
            val itemView = LayoutInflater.from(context).inflate(R.layout.items_mixer_layout, parent, false)

            val composerImageView: ImageView = itemView.findViewById(R.id.composerImageView)
            val composerName: TextView = itemView.findViewById(R.id.composerName)
            val volumeSeekBar: SeekBar = itemView.findViewById(R.id.volumeSeekBar)
            val deleteComposerBtn: Button = itemView.findViewById(R.id.deleteComposerBtn)

            val composer = playingComposersMixer[position]

            Picasso.get().load(composer.image_url).into(composerImageView)
            composerName.text = composer.name


            // Converts the stored volume from 0 to 1 into a 0 to 100 slider position. An entry
            // with no stored volume shows 50.
            volumeSeekBar.progress = ((MultiplayerService.playingComposers.get(composer.demo_sound_url)?.volume ?: 0.5f) * 100).toInt()


            volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, byUser: Boolean) {

                    var _progress: Float = progress.toFloat()
                    // Keep the user from dragging the volume all the way to zero
                    if(byUser){
                        // A user drag to 0 is pushed back to 1, so the lowest volume the user can
                        // set is 0.01.
                        if(progress < 1) {
                            seekBar?.progress = 1
                            _progress = 1f
                        }
                    }

                     // For example, progress 75 gives volume 0.75 on both channels of the player,
                     // and the same value is saved back into the playback map.
                     val newVolume = _progress/100
                     MultiplayerService.playingComposers.get(composer.demo_sound_url)?.player?.setVolume(newVolume,newVolume)
                     MultiplayerService.playingComposers.get(composer.demo_sound_url)?.volume = newVolume

                }
            })

            // The click listener captures this row's composer, so it stops exactly the entry shown
            // in the row.
            deleteComposerBtn.setOnClickListener() {
                stopItem(composer)
            }

            return itemView
        }
        /**
         * Clears the entry's chosen flag, stops its sound, then refreshes the mixer and the grid,
         * and closes the dialog when nothing is left playing.
         */
        fun stopItem(item: Composer){

            // Returns early without stopping anything when the shared list is null or empty.
            if (Constants.composers.isNullOrEmpty()) {
                return
            }
            Constants.composers?.forEach {
                if(it == item) {
                    Log.i("MixerAdapter",":  " +it.name + " : " + item.name )
                    if(it.isChosen == true){

                        // The match uses equals, and the entry at the found index is replaced by
                        // the passed item after its flag is cleared.
                        val index = Constants.composers?.indexOf(it) ?: 0
                        Constants.composers!![index].isChosen = false
                        item.isChosen = false
                        Constants.composers!![index] = item
                    }
                }
            }
            MultiplayerService.stopSound(item.demo_sound_url)
            // Removing the sound first lets updateMixer rebuild playingComposersMixer without it,
            // so the emptiness check below sees the new count.
            updateMixer()
            composerAdapters!!.notifyDataSetChanged()
            if (playingComposersMixer.isEmpty()) {
                mixerAlertDialog.dismiss()
            }
        }
    }
}
