/*
 * Playback contract: set a SoundTrack, play or pause, seek by seconds, read position and duration.
 */
package com.lanvobex.milk_debug.player

import com.lanvobex.milk_debug.data.SoundTrack

interface IPlayer {
  fun setTrack(track: SoundTrack)
  fun play()
  fun pause()
  fun seekTo(seconds: Long)
  fun getSeekPosition(): Long
  fun getDuration(): Long
}
