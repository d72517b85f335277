/*
 * Shows meditations as cards with a title, a cover image and a description. Each card's height is
 * sized from the list's width. A tap serializes the whole Meditation with Gson into the
 * "meditationItem" extra and opens one of two player screens, chosen by the sound URL. An
 * interstitial is shown right after the launch.
 */
package com.renlalix.calmsie.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.renlalix.calmsie.R
import com.renlalix.calmsie.activities.M3u8PlayerActivity
import com.renlalix.calmsie.activities.PlayerActivity
import com.renlalix.calmsie.models.Meditation
import com.renlalix.calmsie.utils.ADS

import java.util.Locale

class MeditationAdapter(var context: Activity, var arrayList: ArrayList<Meditation>)
    : RecyclerView.Adapter<MeditationAdapter.ItemHolder>() {

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {

         var coverImageView = itemView.findViewById<ImageView>(R.id.coverImageView)
         var titleLabel = itemView.findViewById<TextView>(R.id.titleLabel)
         var descriptionLabel = itemView.findViewById<TextView>(R.id.descriptionLabel)
         var parentLayout = itemView.findViewById<RelativeLayout>(R.id.parentlayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.items_meditation_layout, parent, false)).apply {
            val lp = itemView.layoutParams
            val width = parent.measuredWidth
            val aspectRatioWidth = 1
            val aspectRatioHeight = 1
            // The height is 0.6 of the parent's measured width. For a parent 1000 pixels wide this
            // gives 1000 / 1 * 0.6 = 600. The width is read when the holder is created, so a
            // parent not yet measured gives 0.
            lp.height = (width / aspectRatioWidth * (0.6 * aspectRatioHeight)).toInt()
            itemView.layoutParams = lp
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item: Meditation = arrayList[position]
        holder.titleLabel.setText(item.name)
        // Covers are scaled to 800 by 800 and center-cropped, so images that are not square are
        // cropped to fill the frame.
        Picasso.get().load(item.image_url)
            .resize(800,800)
            .centerCrop()
            .into(holder.coverImageView)

        // A null description shows as empty text, so recycled rows do not keep an older
        // description.
        holder.descriptionLabel.setText(item.description?: "")

        var intent: Intent? = null
        holder.parentLayout.setOnClickListener {
            // URLs containing "m3u8" in any case open M3u8PlayerActivity; everything else opens
            // PlayerActivity.
            if (item.demo_sound_url.toLowerCase(Locale.ROOT).contains("m3u8")){
                intent = Intent(context, M3u8PlayerActivity::class.java)
            }
            else {
                intent = Intent(context, PlayerActivity::class.java)
            }

            // The receiving activity must read the same "meditationItem" key and parse it back
            // into a Meditation.
            val json = Gson().toJson(item)
            intent?.putExtra("meditationItem", json)
            context.startActivity(intent)
            // Called after startActivity, so the ad request is made while the player screen is
            // opening.
            ADS.showInterstitial(context)
        }
    }
}
