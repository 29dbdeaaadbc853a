/*
 * Speaks text through the iFlytek cloud synthesizer and reports each utterance's lifetime as a
 * BehaviorSubject seeded with the caller's id. Only one utterance is pending at a time: speak
 * stops and completes the previous one before starting, and the onCompleted callback completes or
 * fails whichever subject is current. The client is its own SynthesizerListener, so every callback
 * acts on pendingEmitter.
 */
package com.ll100.leaf.speech

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import io.reactivex.subjects.BehaviorSubject

class SpeechSynthesizerClient(env: Context) : SynthesizerListener {
  val synthesizer = SpeechSynthesizer.createSynthesizer(env, InitListener { })
  /**
   * Subject of the current utterance. It is null when none has started and is reset to null only
   * by cancelPending.
   */
  private var pendingEmitter: BehaviorSubject<String>? = null

  /**
   * Invoked right after startSpeaking is called, not when audio actually starts.
   */
  var onStart: (() -> Unit)? = null

  fun configure() {
    synthesizer.setParameter(SpeechConstant.PARAMS, null)
    synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
    synthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan")
    synthesizer.setParameter(SpeechConstant.SPEED, "50")
    synthesizer.setParameter(SpeechConstant.PITCH, "50")
    synthesizer.setParameter(SpeechConstant.VOLUME, "50")
    synthesizer.setParameter(SpeechConstant.STREAM_TYPE, "3")
    synthesizer.setParameter("request_audio_focus", "true")
  }

  fun speak(id: String, content: String): BehaviorSubject<String> {
    configure()
    // Must come before startSpeaking, because its stopSpeaking call would otherwise cut off the
    // new utterance.
    cancelPending()
    synthesizer.startSpeaking(content, this)
    onStart?.invoke()

    // Subscribers get the id at once and then completion or an error. For example, speak("q1",
    // text) emits "q1" and completes when playback ends.
    return BehaviorSubject.createDefault(id).also {
      pendingEmitter = it
    }
  }

  fun cancelPending() {
    val emitter = pendingEmitter
    if (emitter != null) {
      synthesizer.stopSpeaking()
      // A cancelled utterance completes normally rather than failing, so subscribers see the same
      // signal as a natural end.
      emitter.onComplete()
      pendingEmitter = null
    }
  }

  override fun onSpeakBegin() {
  }

  override fun onSpeakPaused() {
  }

  override fun onBufferProgress(p0: Int, p1: Int, p2: Int, p3: String?) {
  }

  override fun onSpeakProgress(p0: Int, p1: Int, p2: Int) {
  }

  override fun onSpeakResumed() {
  }

  override fun onCompleted(error: SpeechError?) {
    if (error == null) {
      // pendingEmitter stays set afterwards, so a later cancelPending calls onComplete on an
      // already finished subject, which a BehaviorSubject ignores.
      pendingEmitter?.onComplete()
    } else {
      // The SpeechError becomes the cause of the Throwable passed to subscribers.
      pendingEmitter?.onError(Throwable(error))
    }
  }

  override fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?) {
  }
}
