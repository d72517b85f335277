/*
 * Plays looping sounds from the app's raw resources and tracks them in one shared map keyed by
 * resource name, so stopping one, stopping all and the global pause toggle all act on the same
 * players. playSound adds entries, stopSound and stopAllSounds release players and remove their
 * entries, and composersState decides whether a newly prepared player starts or waits paused.
 */
package com.renlalix.calmsie.service

import android.content.Context
import android.media.MediaPlayer
import com.renlalix.calmsie.activities.ComposersActivity
import com.renlalix.calmsie.adapters.ComposerAdapter

class MultiplayerService {

  companion object {

    var playingComposers: MutableMap<String, PlayerInfo> = mutableMapOf()
    public var composersState = ComposersState.arePlaying


    fun  stopSound( urlString: String?) {
      if (urlString == null) {
        return
      }
      if (urlString.equals(ComposerAdapter.selectedCellItem?.demo_sound_url)){
        ComposerAdapter.selectedCellItem = null
        ComposerAdapter.oldSelectedItem = null
      }
      // Only an entry with a live player is paused, released and removed; an entry whose player is
      // null stays in the map.
      var audioPlayer = playingComposers[urlString]
      if ( audioPlayer?.player != null ){
        audioPlayer?.player?.pause()
        audioPlayer.player?.release()
        audioPlayer.player = null
        playingComposers.remove(urlString)
      }
      if (playingComposers.isEmpty()) {
        //activate play or pause button, not mandatory
      }

      // Runs even when nothing was removed, so the mixer refreshes after any call with a non-null
      // url.
      ComposersActivity.updateMixer()
    }
    // stops all sounds
    fun stopAllSounds(completion: (Boolean) -> Unit){
      ComposerAdapter.selectedCellItem = null
      ComposerAdapter.oldSelectedItem = null
      var audioPlayer : PlayerInfo?
      for (entry in playingComposers) {
        audioPlayer = playingComposers[entry.key]
        if (audioPlayer?.player != null) {
          audioPlayer?.player?.pause()
          audioPlayer?.player?.release()
          audioPlayer?.player = null
        }

      }

      // Cleared after the loop rather than inside it, since removing entries while iterating the
      // map would fail.
      playingComposers.clear()
      ComposersActivity.composerAdapters?.notifyDataSetChanged()
      completion(true)
    }

    fun playPauseComposers(){
      // The state only changes inside the loops, so with an empty map a call leaves it as it was.
      when (composersState) {
        ComposersState.arePlaying -> {
          for (key in playingComposers.keys) {
            playingComposers[key]?.player?.pause()
            composersState = ComposersState.arePaused
          }
        }
        ComposersState.arePaused -> {
          for (key in playingComposers.keys) {
            playingComposers[key]?.player?.start()
            composersState = ComposersState.arePlaying
          }
        }
      }

    }
  }
  enum class ComposersState {
  arePlaying,
  arePaused
  }


  lateinit var player: MediaPlayer

  fun playSound(context: Context, urlString: String?, vlm: Double?, completion: (PlayerState) -> Int){
    // completion receives the resulting PlayerState
    val volume = vlm?.toFloat() ?: 0.5f
    if (urlString == null) {
      return
    }
    val resourceId =
      context.getResources().getIdentifier(urlString, "raw", context.getPackageName())

    // A null url, an unknown resource name or a sound that already has a player all return without
    // calling completion.
    if( resourceId <= 0){
      return
    }

    var audioPlayer = playingComposers[urlString]
    if (audioPlayer?.player != null){
      return
    }

    player = MediaPlayer.create(context, resourceId)
    player?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
      override fun onPrepared(mp: MediaPlayer?) {
        player.setVolume(volume,volume)

        player.setLooping(true)

        // play only if state: arePlaying - not paused!!!
        when(composersState){
            ComposersState.arePlaying->{
              player.start()
            }
            // Starting then pausing leaves the player paused, so the later start in
            // playPauseComposers resumes it.
            ComposersState.arePaused->{
              player.start()
              player.pause()

            }
        }

        ComposersActivity.updateMixer()

        }
      })

    // The entry is added, set to isPlaying and reported to completion right away, without waiting
    // for the prepared listener.
    playingComposers[urlString] = PlayerInfo(player, PlayerState.isLoading, 0.5f)

    audioPlayer = playingComposers[urlString] ?: return
    audioPlayer.state = PlayerState.isPlaying

    completion(PlayerState.isPlaying)

  }
}
