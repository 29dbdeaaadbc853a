/*
 * Runs a speech-text exercise. requestData loads the item's text, and startSpeaking refreshes the
 * records and applies SpeakableController2. canProceed keeps the screen on, resets the speech
 * engine and starts recording. onAnswered marks the position done, refreshes the records again and
 * switches back to a SpeakableStarter. Every record refresh and reset passes whether the account
 * is subscribed to the schoolbook's subject.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.model.SpeakableText
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableController2
import com.ll100.leaf.ui.common.speakable.SpeakableStarter
import io.reactivex.Observable

class SpeechTextActivity : StudyActivity() {
  override fun initialize(savedInstanceState: Bundle?) {
    super.initialize(savedInstanceState)
    updateTitle("")
  }

  override fun createSpeakableView(position: Int): Speakable {
    throw NotImplementedError("should never invoke!")
  }

  override fun startSpeaking() {
    refreshRecords(recordMap(), true, account().subscribed(schoolbook().subject))

    applyController(SpeakableController2(this))
  }

  override fun resetState() {
    resetRecords(hashMapOf(), arrayListOf(), account().subscribed(schoolbook().subject))

    super.resetState()
  }

  override fun requestData(): Observable<String> {
    applyStandard(studyItem().standard)

    return invokeRequestBackground(SpeechTextRequest().apply {
      this.prepare()
      this.withItem(studyItem())
    }).map {
      setSpeakableText(it as SpeakableText)
      ""
    }
  }

  override fun canProceed(): Observable<Boolean> {
    // The base result is discarded, so this override always lets the exercise continue.
    super.canProceed()

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // speechEngine() must be non-null by this point, or the !! throws.
    speechEngine()!!.reset()
    startRecording()

    return Observable.just(true)
  }

  override fun onAnswered(position: Int, correct: Boolean) {
    markCompleted(position)

    refreshRecords(recordMap(), false, account().subscribed(schoolbook().subject))

    applyController(SpeakableStarter(this))
  }
}
