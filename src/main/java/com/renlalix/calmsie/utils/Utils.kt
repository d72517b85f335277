/*
 * Offers a plain-text share chooser for the app, and cuts a header image to the shape of the
 * mask_header drawable. The masking method composites the image and a mask into a new bitmap, then
 * shows the result in the given ImageView.
 */
package com.renlalix.calmsie.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.ImageView

import androidx.core.app.ShareCompat

import com.renlalix.calmsie.R

class Utils {
    companion object{
        fun share(context: Context) {
            // The context is cast to Activity, so passing any other Context throws
            // ClassCastException.
            ShareCompat.IntentBuilder.from((context as Activity))
                .setType("text/plain")
                .setChooserTitle(context.resources.getString(R.string.app_name) + ": Wake up happy!")
                .setText(
                    context.resources.getString(R.string.app_name) + ": Wake up happy! \n\n" + " http://play.google.com/store/apps/details?id=" + context.getPackageName()
                )
                .startChooser()
        }


        fun applyMaskToHeader(context: Context, imageView: ImageView, origin: Int){
            // decodeResource returns null when the resource cannot be decoded; in that case the
            // ImageView is left unchanged.
            val myBitmap = BitmapFactory.decodeResource(context.resources, origin)
            var mask: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.mask_header)

            var resultBitmap: Bitmap? = null
            if (myBitmap != null) {
                val w = myBitmap.width
                val h = myBitmap.height
                // ARGB_8888 has an alpha channel, which the mask needs to make areas transparent.
                resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

                //scale the mask to match the bitmap
                mask = Bitmap.createScaledBitmap(mask, w, h, true)

                val canvas = Canvas(resultBitmap)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                // DST_IN keeps the destination scaled by the source alpha: where the mask's alpha
                // is 0 the image becomes transparent, and where it is 255 the image stays as it
                // was.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

                // The order matters: the image must be drawn first so that it is the destination
                // the mask cuts into.
                canvas.drawBitmap(myBitmap, 0f, 0f, null)
                canvas.drawBitmap(mask, 0f, 0f, paint)
                paint.xfermode = null
                paint.style = Paint.Style.STROKE
            }

            if (resultBitmap != null) {
                imageView.setImageBitmap(resultBitmap)
            }
        }

    }


}
