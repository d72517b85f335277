/*
 * Shows a list of Stories as RecyclerView rows with a cover image, a title and a "minutes .
 * category" label. Each row's height is fixed when it is created, based on the parent's measured
 * width. Tapping a row turns that story into JSON and opens one of two player activities, chosen
 * by its playlist string. An interstitial is then requested.
 */
package com.renlalix.calmsie.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.renlalix.calmsie.R
import com.renlalix.calmsie.activities.M3u8PlayerActivity
import com.renlalix.calmsie.activities.PlayerActivity
import com.renlalix.calmsie.models.Stories
import com.renlalix.calmsie.utils.ADS

import java.util.ArrayList
import java.util.Locale

class StoriesAdapter(var context: Activity, var arrayList: ArrayList<Stories>) :
    RecyclerView.Adapter<StoriesAdapter.ItemHolder>() {
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var coverImageView = itemView.findViewById<ImageView>(R.id.coverImageView)
        var titleLabel = itemView.findViewById<TextView>(R.id.titleLabel)
        var durationLabel = itemView.findViewById<TextView>(R.id.durationLabel)
        var parentLayout = itemView.findViewById<LinearLayout>(R.id.parentLayout)
    }

    private var fragmentManager: FragmentManager? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.items_sstories_layout, parent, false)
        // Item height follows the width of a two-column grid cell
        val params = view.layoutParams
        // Integer halving comes first, then scaling; e.g. a parent width of 1080 gives 540, then
        // 324.0, then 402 px. A parent that is not yet measured (width 0) yields 78 px.
        params.height = (parent.measuredWidth/2 * 0.6 + 78).toInt()
        view.layoutParams = params
        return ItemHolder(view)
    }

    override fun getItemCount(): Int = arrayList.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val data_item = arrayList[position]
        holder.titleLabel.text = data_item.title
        // Picasso loads the cover asynchronously, resized to 600x600 and center-cropped to fill
        // the view.
        Picasso.get().load(data_item.cover).resize(600, 600)
            .centerCrop().into(holder.coverImageView)
        // Strips the prefix and upper-cases the rest, e.g. "story_category_sleep" becomes "SLEEP".
        // Locale.ROOT keeps the result the same on every device locale.
        val category = data_item.story_category.replace("story_category_", "").uppercase(Locale.ROOT)
        // Duration is divided by 60 and truncated, so 150.0 shows as "2 MIN".
        holder.durationLabel.text = "${(data_item.duration/60).toInt()} MIN . ${category}"

        holder.parentLayout.setOnClickListener {
           // The match ignores case and can occur anywhere in the playlist string.
           val intent = if(data_item.playlist.lowercase().contains("m3u8"))
               Intent(context, M3u8PlayerActivity::class.java)
            else
               Intent(context, PlayerActivity::class.java)
            // The receiving activity must parse the "storyItem" extra back using these same field
            // names.
            val myjson = Gson().toJson(data_item)
            intent.putExtra("storyItem", myjson)
            context.startActivity(intent)
            // The interstitial request comes after the player activity has been started.
            ADS.showInterstitial(context)
        }
    }
}
