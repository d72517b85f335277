/*
 * Fixed app settings held in a companion object and read without an instance.
 */
package com.renlalix.calmsie

class Config {
    companion object {
        /**
         * Milliseconds the splash waits before it opens MainActivity.
         */
        const val SPLASH_TIME = 5000L
        val BANNER_TYPE = AdProvider.Admob
        val INTERSTITIAL_TYPE = AdProvider.Admob
        val BACKGROUND_TYPE = BackgroundType.Video
        val SPLASH_ICON = SplashIconType.Animation
//        CHANGE THIS TO SHOW ADS MORE RAPIDLY
        const val SHOW_INTERSTITIAL_AFTER = 4
    }
}
