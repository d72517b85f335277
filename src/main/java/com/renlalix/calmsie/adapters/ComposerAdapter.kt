/*
 * Drives a RecyclerView of composer cells whose taps turn demo sound clips on and off. Each tap
 * runs the clip limit check, then records the tapped composer in the shared companion fields,
 * flips its isChosen flag in Constants.composers and asks for the changed rows to be redrawn.
 * Rebinding a row is what acts on that state: it starts or stops the clip through
 * MultiplayerService, sets the ring and close icons and starts or stops the ring's rotation.
 * Because the companion fields are shared, selectedCellItem must be set before updateItem and
 * oldSelectedItem after it, or the same-tap toggle test cannot work.
 */
package com.renlalix.calmsie.adapters

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.renlalix.calmsie.R
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.models.Composer
import com.renlalix.calmsie.service.MultiplayerService
import com.renlalix.calmsie.service.PlayerState
import com.renlalix.calmsie.utils.AnimationUtil
import com.renlalix.calmsie.utils.Constants

class ComposerAdapter(var context: Context, var arrayList: ArrayList<Composer>): RecyclerView.Adapter<ComposerAdapter.ItemHolder>() {

    /**
     * Replaced on every bind, so the rotation calls in setImageToCircleImageView act on the
     * instance made for the row being bound.
     */
    private var animationUtil: AnimationUtil? = null

     companion object {
        /**
         * The composer tapped before the current tap; updateItem compares it with selectedCellItem
         * to tell a repeat tap from a new one.
         */
        var oldSelectedItem: Composer? = null
        var selectedCellItem: Composer? = null
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {

          var composerImageView = itemView.findViewById<ImageView>(R.id.composerImageView)
          var composerNameLabel = itemView.findViewById<TextView>(R.id.composerNameLabel)
          var circularImage = itemView.findViewById<ImageView>(R.id.circularImage)
          var clearImage = itemView.findViewById<ImageView>(R.id.clearImage)
          var premiumImageView = itemView.findViewById<ImageView>(R.id.premiumImageView)
          var newImageView = itemView.findViewById<ImageView>(R.id.newImageView)
          var composerCellView = itemView.findViewById<RelativeLayout>(R.id.composerCellView)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposerAdapter.ItemHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.items_composer_layout,parent,false))
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ComposerAdapter.ItemHolder, position: Int) {
        val composer = arrayList[position]
        animationUtil = AnimationUtil(context)
        setupComposerViewContent(composer, holder)
        // Even rows start shifted 60 pixels left and odd rows 60 pixels right, for example row 0
        // at -60 and row 1 at +60.
        if (position % 2 == 0) {
            holder.composerCellView.translationX = -60f
        } else {
            holder.composerCellView.translationX = 60f
        }
        holder.circularImage.scaleX = 1.1f
        holder.circularImage.scaleY = 1.1f
        Picasso.get().load(composer.image_url)
            .placeholder(R.drawable.ic_launcher_round)
            .error(R.drawable.ic_launcher_round)
            .into(holder.composerImageView)


        holder.composerCellView.setOnClickListener {
            checkForPlayFiles(composer, position)
        }
    }

    private fun setupComposerViewContent(composer: Composer, holder: ItemHolder) {
        holder.composerNameLabel.text = composer.name
        if (composer.is_premium && !Constants.isContentPurchased) {
            holder.premiumImageView.visibility = View.VISIBLE
        } else {
            holder.premiumImageView.visibility = View.INVISIBLE
        }

        val isNew = composer.is_new
        if (isNew != null) {
            if (isNew) {
                holder.newImageView.visibility = View.VISIBLE

            } else {
                holder.newImageView.visibility = View.INVISIBLE
            }
        }

        setImageToCircleImageView(holder, composer)
    }

    /**
     * Sets the row's icons and sound from isChosen and the last tap. A chosen composer that was
     * the last one tapped gets the selected ring and a close icon, and its clip is started unless
     * MultiplayerService already reports it playing. A chosen composer that was not the last tap
     * only gets the playing ring. A composer that is unchosen or null has its rotation stopped,
     * its ring cleared and its clip stopped.
     */
    private fun setImageToCircleImageView(holder: ItemHolder, composer: Composer) {
        // Cleared first because recycled holders may still carry the close icon from another
        // composer.
        holder.clearImage.setImageResource(0)
        if (composer.isChosen != null) {
            if (composer.isChosen == true) {
                if (selectedCellItem?.id != null && selectedCellItem?.id == composer.id) {
                    holder.circularImage.setImageResource(R.drawable.circular_is_selected)
                    holder.clearImage.setImageResource(R.drawable.close_composer)

                    if (MultiplayerService.playingComposers[composer.demo_sound_url]?.state == PlayerState.isPlaying) {
                        holder.clearImage.setImageResource(R.drawable.close_composer)
                        if (animationUtil?.isRotating() == false) {
                            animationUtil?.rotateImage(holder.circularImage)
                        }
                    } else {
                        MultiplayerService().playSound(context, composer.demo_sound_url, null) {
                            Log.i("TODO", "Hide indicator view")
                        }

                        if (animationUtil?.isRotating() == false) {
                            animationUtil?.rotateImage(holder.circularImage)
                        }
                    }



                } else {
                    holder.circularImage.setImageResource(R.drawable.circular_playing)
                }
            } else {
                animationUtil?.stopRotatingImage()
                holder.circularImage.setImageResource(0)
                MultiplayerService.stopSound(composer.demo_sound_url)
            }
        } else {
            animationUtil?.stopRotatingImage()
            holder.circularImage.setImageResource(0)
            MultiplayerService.stopSound(composer.demo_sound_url)
        }
    }


    private fun checkForPlayFiles(composer: Composer, indexPar: Int?) {

        // A null index falls back to row 0.
        val index = (indexPar ?: 0)

        // At the clip limit, only a clip that is already playing or loading may be toggled
        if (MultiplayerService.playingComposers.size >= Constants.maxComposersAllowed) {
            // A composer absent from playingComposers has a null state, so it counts as not
            // playing. For example, with a limit of 3 and three clips running, tapping a fourth
            // shows the alert and changes nothing. Tapping one of the three running clips goes
            // through, so it can be turned off.
            if (MultiplayerService.playingComposers[composer.demo_sound_url]?.state != PlayerState.isPlaying && MultiplayerService.playingComposers[composer.demo_sound_url]?.state != PlayerState.isLoading) {
                showMaximumLimitAlert()
                return
            }
        }
        selectedCellItem = composer
        updateItem(index)
        oldSelectedItem = composer

    }

    private fun showMaximumLimitAlert() {
        // Built on ComposersActivity.context rather than the adapter's context. It is cancelable,
        // and its only button dismisses it.
        val builder = AlertDialog.Builder(ComposersActivity.context)
        builder.setTitle("Clips Maximum")
        builder.setMessage("Sorry, you can only enable a maximum of " + Constants.maxComposersAllowed + " audio clips at a time!")
        builder.setCancelable(true)
        builder.setNegativeButton(android.R.string.ok) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Uses the row position as an index into Constants.composers, not into arrayList.
     */
    private fun updateItem(index: Int) {
        if (Constants.composers.isNullOrEmpty()) {
            return
        }

        val composer = Constants.composers!![index]
        // Tapping the same composer again toggles it; a different one is always enabled
        if (composer.isChosen != null) {
            // If A is tapped first, old is null, so A is set to true. A second tap on A finds old
            // equal to A and flips it to false.
            if (selectedCellItem?.id == oldSelectedItem?.id) {
                composer.isChosen = !(composer.isChosen)!!
            } else {
                composer.isChosen = true
            }
        } else{
            composer.isChosen = true
        }

        Constants.composers!![index] = composer
        notifyItemChanged(index)

        // Every chosen row is redrawn too, so rows that lose the last-tap status switch from the
        // selected ring to the playing ring. indexOf returns the first element equal to each
        // chosen one.
        for (element in Constants.composers!!) {
            if (element.isChosen != null && element.isChosen == true) {
                notifyItemChanged(Constants.composers!!.indexOf(element))
            }
        }
    }
}
