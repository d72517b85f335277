/*
 * Holds one meditation entry; tag, description and is_new may be null, while duration is always
 * present.
 */
package com.renlalix.calmsie.models

class Meditation(
    var id: String,
    var name: String,
    var demo_sound_url: String,
    var image_url: String,
    var tag: String?,
    var description: String?,
    var is_premium: Boolean,
    var has_start: Boolean,
    var is_new: Boolean?,
    var duration: Double,
)
