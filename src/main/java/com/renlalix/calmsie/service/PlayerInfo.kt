/*
 * Pairs one sound's MediaPlayer with its playback state and volume.
 */
package com.renlalix.calmsie.service

import android.media.MediaPlayer

class PlayerInfo(var player: MediaPlayer?, var state: PlayerState, var volume: Float) {
}
