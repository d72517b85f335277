/*
 * Holds app-wide constants plus mutable global state that lives only for the process lifetime.
 */
package com.renlalix.calmsie.utils

import com.renlalix.calmsie.models.Composer
import com.renlalix.calmsie.models.Meditation
import com.renlalix.calmsie.models.Stories

import java.util.ArrayList

class Constants {
    companion object{
        const val startDuration = 4070
        const val UPDATE_FRAME = 500L
        const val sleep_meditation_item = 1
        const val sleep_stories_item = 2
        public var videoSoundMuteKey = "videoSound_is_mute"

        var isContentPurchased = false
        var maxComposersAllowed = 10

        /**
         * These lists start null and stay null until other code assigns them, so readers must
         * handle null.
         */
        var meditations: ArrayList<Meditation>? = null
        var composers: ArrayList<Composer>? = null
        var stories: ArrayList<Stories>? = null


    }
}
