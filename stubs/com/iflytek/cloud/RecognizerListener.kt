// Stand-in for iFlytek's RecognizerListener (not served; vendor SDK): told of a recognition
// session's start, end, results and error.
package com.iflytek.cloud

import android.os.Bundle

interface RecognizerListener {
  fun onVolumeChanged(volume: Int, data: ByteArray?)

  fun onBeginOfSpeech()

  fun onEndOfSpeech()

  fun onResult(results: RecognizerResult?, isLast: Boolean)

  fun onError(error: SpeechError?)

  fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}
