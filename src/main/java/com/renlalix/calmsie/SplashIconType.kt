/*
 * Splash icon styles; setupSplashIcon shows the matching layout for each.
 */
package com.renlalix.calmsie

enum class SplashIconType {
    SimpleIcon,
    Animation
}
