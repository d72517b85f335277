/*
 * Ad sources that Config picks for the banner and interstitial slots, or none.
 */
package com.renlalix.calmsie

enum class AdProvider {
    Disable,
    Admob,
    Facebook
}
