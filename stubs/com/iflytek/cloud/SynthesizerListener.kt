// Stand-in for iFlytek's SynthesizerListener (not served; vendor SDK): told of a speaking
// session's progress and end.
package com.iflytek.cloud

import android.os.Bundle

interface SynthesizerListener {
  fun onSpeakBegin()

  fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?)

  fun onSpeakPaused()

  fun onSpeakResumed()

  fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int)

  fun onCompleted(error: SpeechError?)

  fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?)
}
