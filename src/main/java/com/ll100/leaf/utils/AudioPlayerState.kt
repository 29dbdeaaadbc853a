/*
 * Names the playback states, from pending through playing and paused to ended.
 */
package com.ll100.leaf.utils

enum class AudioPlayerState {
  PENDING,
  PREPARED,
  PLAYING,
  PAUSED,
  ENDED
}
