/*
 * Spins a view endlessly around its centre and records whether a spin is active. The flag is set
 * by rotateImage and cleared by stopRotatingImage, but setRotating changes it without touching the
 * animation.
 */
package com.renlalix.calmsie.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button

class AnimationUtil(context: Context) {

    private var rotate: RotateAnimation? = null
    private var isRotating = false

    fun isRotating(): Boolean {
        return isRotating
    }

    fun setRotating(rotating: Boolean) {
        isRotating = rotating
    }

    fun rotateImage(view: View) {
        // A pivot of 0.5 relative to the view itself is its centre; each cycle turns 0 to 360
        // degrees.
        rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f
        )
        // Linear interpolation with infinite repeats gives a steady spin of one turn per second
        // (1.5 seconds for buttons).
        rotate!!.duration = 1000
        rotate!!.repeatCount = Animation.INFINITE
        rotate!!.interpolator = LinearInterpolator()
        view.startAnimation(rotate)
        isRotating = true
    }

    fun rotateImage(button: Button) {
        rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f
        )
        rotate!!.duration = 1500
        rotate!!.repeatCount = Animation.INFINITE
        rotate!!.interpolator = LinearInterpolator()
        button.startAnimation(rotate)
        isRotating = true
    }

    fun stopRotatingImage() {
        // Cancel stops it and reset clears its state; nulling the field makes a second stop a
        // no-op.
        rotate?.cancel()
        rotate?.reset()
        rotate = null
        isRotating = false
    }
}
