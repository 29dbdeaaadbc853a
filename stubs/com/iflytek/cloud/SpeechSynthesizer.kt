// Stand-in for iFlytek's SpeechSynthesizer (not served; vendor SDK): with no iFlytek service here
// it makes no sound; speaking a text tells the listener it began, progressed to the end and
// completed, on the main thread, unless stopSpeaking comes first.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class SpeechSynthesizer private constructor() {
  private val handler = Handler(Looper.getMainLooper())
  private val parameters = HashMap<String, String?>()
  private val session = Any()

  fun setParameter(key: String, value: String?): Boolean {
    parameters[key] = value
    return true
  }

  fun startSpeaking(text: String, listener: SynthesizerListener): Int {
    handler.removeCallbacksAndMessages(session)
    // One progress step at 100 percent over the whole text, and no onBufferProgress; iFlytek
    // reports both gradually as it synthesizes and plays.
    handler.postAtTime({
      listener.onSpeakBegin()
      listener.onSpeakProgress(100, 0, text.length)
      listener.onCompleted(null)
    }, session, SystemClock.uptimeMillis())
    return ErrorCode.SUCCESS
  }

  fun stopSpeaking() {
    handler.removeCallbacksAndMessages(session)
  }

  /** Releases the synthesizer: any text still to be reported is dropped. */
  fun destroy(): Boolean {
    handler.removeCallbacksAndMessages(session)
    return true
  }

  companion object {
    @JvmStatic
    fun createSynthesizer(context: Context, listener: InitListener?): SpeechSynthesizer {
      val synthesizer = SpeechSynthesizer()
      if (listener != null) synthesizer.handler.post { listener.onInit(ErrorCode.SUCCESS) }
      return synthesizer
    }
  }
}
