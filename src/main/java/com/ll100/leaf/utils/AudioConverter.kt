/*
 * Holds the source and target paths and the audio settings that a subclass's convert reads; both
 * paths must be set first.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable

abstract class AudioConverter {
  abstract fun convert(): Observable<Any>

  lateinit var sourceFilePath: String
  lateinit var targetFilePath: String

  var sampleRate = 16000
  var channelCount = 1
  var bitrate = 22000
}
