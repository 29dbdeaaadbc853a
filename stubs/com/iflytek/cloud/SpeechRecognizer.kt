// Stand-in for iFlytek's SpeechRecognizer (not served; vendor SDK): takes the parameters and the
// audio the app writes, but with no iFlytek service here it recognizes nothing: when listening
// stops, the listener gets the end of speech and one last, empty result (no words), on the main
// thread.
package com.iflytek.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper

class SpeechRecognizer private constructor() {
  private val handler = Handler(Looper.getMainLooper())
  private val parameters = HashMap<String, String?>()
  private var listener: RecognizerListener? = null

  fun setParameter(key: String, value: String?): Boolean {
    parameters[key] = value
    return true
  }

  fun startListening(listener: RecognizerListener): Int {
    this.listener = listener
    handler.post { listener.onBeginOfSpeech() }
    return ErrorCode.SUCCESS
  }

  fun writeAudio(buffer: ByteArray, offset: Int, length: Int): Int =
    if (listener == null) NOT_LISTENING else ErrorCode.SUCCESS

  fun stopListening() {
    val listener = this.listener ?: return
    this.listener = null
    handler.post {
      listener.onEndOfSpeech()
      listener.onResult(RecognizerResult(EMPTY_RESULT), true)
    }
  }

  companion object {
    private const val NOT_LISTENING = 21004
    private const val EMPTY_RESULT = "{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"

    @JvmStatic
    fun createRecognizer(context: Context, listener: InitListener?): SpeechRecognizer {
      val recognizer = SpeechRecognizer()
      if (listener != null) recognizer.handler.post { listener.onInit(ErrorCode.SUCCESS) }
      return recognizer
    }
  }
}
