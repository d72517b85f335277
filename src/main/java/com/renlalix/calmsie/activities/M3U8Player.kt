/*
 * Holds a URL and an optional MediaPlayer, and both properties are mutable.
 */
package com.renlalix.calmsie.activities

import android.media.MediaPlayer

class M3U8Player(var url: String, var mediaPlayer: MediaPlayer?) {

}
