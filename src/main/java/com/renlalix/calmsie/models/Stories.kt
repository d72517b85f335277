/*
 * Holds one story; StoriesAdapter shows it and serializes it with Gson into the player intent.
 */
package com.renlalix.calmsie.models

class Stories (
    var _id: String,
    var title: String,
    var cover: String,
    var story_category: String,
    var playlist: String,
    var is_premium: Boolean,
    var has_start: Boolean,
    var is_new: Boolean?,
    var duration: Double,
)
