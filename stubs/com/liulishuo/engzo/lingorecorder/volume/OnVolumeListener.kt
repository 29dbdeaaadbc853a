// Stand-in for LingoRecorder's OnVolumeListener (not served): told the loudness of the sound being
// recorded, in decibels.
package com.liulishuo.engzo.lingorecorder.volume

interface OnVolumeListener {
  fun onVolume(volume: Double)
}
