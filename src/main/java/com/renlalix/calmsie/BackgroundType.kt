/*
 * Background kinds, image or video; Config.BACKGROUND_TYPE selects one.
 */
package com.renlalix.calmsie

enum class BackgroundType {
    Image,
    Video
}
