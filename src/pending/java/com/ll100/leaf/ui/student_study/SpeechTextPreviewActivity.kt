/*
 * Preview step for a speech-text item, built the same way as the repeat-text preview. requestData
 * loads the text through SpeechTextRequest and stores it, and the start button opens
 * SpeechTextActivity with request code 0. Answering only marks the position completed, and
 * canProceed always emits true.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.model.SpeakableText
import com.ll100.leaf.ui.common.speakable.Speakable
import io.reactivex.Observable
import org.jetbrains.anko.startActivityForResult

class SpeechTextPreviewActivity : PreviewActivity() {
  override fun initialize(savedInstanceState: Bundle?) {
    super.initialize(savedInstanceState)
    updateTitle("")

    startPanel().setMessage("")
    startPanel().startButton.setOnClickListener {
      startActivityForResult<SpeechTextActivity>(0)
    }
  }

  override fun createSpeakableView(position: Int): Speakable {
    throw NotImplementedError("should never invoke!")
  }

  override fun requestData(): Observable<String> {
    applyStandard(studyItem().standard)

    return invokeRequestBackground(SpeechTextRequest().apply {
      prepare()
      withItem(studyItem())
    }).map {
      setSpeakableText(it as SpeakableText)
      ""
    }
  }

  override fun canProceed(): Observable<Boolean> {
    return Observable.just(true)
  }

  override fun onAnswered(position: Int, correct: Boolean) {
    markCompleted(position)
  }

  override fun startSpeaking() {}
}
