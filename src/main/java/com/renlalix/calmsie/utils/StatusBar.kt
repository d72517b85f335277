/*
 * Sets the activity's status bar to a colour given as a string.
 */
package com.renlalix.calmsie.utils

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

class StatusBar {
    companion object {
        fun changeStatusBarColor(context: Activity, colorStr: String) {
            val window = context.window
            // The translucent flag must be cleared and the draws-backgrounds flag set, or the
            // statusBarColor assignment has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on anything it cannot parse.
            window.statusBarColor = Color.parseColor(colorStr)
        }
    }
}
