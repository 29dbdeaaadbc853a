/*
 * Collects recognizer results into one string and forwards it to an RxJava emitter. Each onResult
 * appends the words of a partial JSON result to a shared buffer, and the final result emits the
 * whole text once and completes the stream. Errors end the stream instead.
 */
package com.ll100.leaf.speech

import android.os.Bundle
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import io.reactivex.ObservableEmitter
import org.json.JSONObject

class SpeechResultListener(private val subscriber: ObservableEmitter<String>) : RecognizerListener {
  /**
   * Holds text across all onResult calls of one recognition, so one instance serves a single
   * session.
   */
  private val resultBuffer = StringBuffer()

  override fun onError(on: SpeechError?) {
    // 10118: no speech was detected, finish with an empty result
    if (on != null && on.errorCode == 10118) {
      subscriber.onNext("")
      subscriber.onComplete()
    } else if (on?.errorCode != 0) {
      subscriber.onError(on!!)
    }
  }

  override fun onResult(result: RecognizerResult?, respond: Boolean) {
    val resultStr = result!!.resultString
    val obj = JSONObject(resultStr)
    // Each "ws" slot holds "cw" candidates, and every candidate's "w" is appended:
    // [{cw:[{w:"ni"}]},{cw:[{w:"hao"}]}] yields "nihao".
    val words = obj.getJSONArray("ws")

    for (i in 0 until words.length()) {
      val items = words.getJSONObject(i).getJSONArray("cw")
      for (j in 0 until items.length()) {
        resultBuffer.append(items.getJSONObject(j).getString("w"))
      }
    }

    // respond marks the last result of the session.
    if (respond) {
      subscriber.onNext(resultBuffer.toString())
      subscriber.onComplete()
    }
  }

  override fun onBeginOfSpeech() {}

  override fun onEndOfSpeech() {}

  override fun onVolumeChanged(volume: Int, data: ByteArray?) {}

  override fun onEvent(code: Int, p1: Int, p2: Int, bundle: Bundle?) {}
}
