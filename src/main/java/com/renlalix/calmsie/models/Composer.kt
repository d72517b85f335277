/*
 * Holds one composer entry; is_new, isChosen and volume are nullable, so every reader must handle
 * a missing value.
 */
package com.renlalix.calmsie.models

class Composer(
    var id: String,
    var name: String,
    var demo_sound_url: String,
    var image_url: String,
    var sub_title: String,
    var description: String,
    var description_author: String,
    var mask_color: String,
    var is_premium: Boolean,
    var is_new: Boolean?,
    var isChosen: Boolean?,
    var volume: Double?,
)
