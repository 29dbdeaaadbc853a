/*
 * A timed audio stage for a question suite that also marks its paper entry as selected.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry

/**
 * Both media fields are unwrapped with !!, so the suite must have a media URL and a duration.
 */
class SuiteMediaItem(private val entry: TestPaperEntry, suite: QuestionSuite): TimedAudioTestable(suite.mediaUrl!!, suite.mediaDuration!!.toDouble()) {
  override fun applyTheme(controller: TestablePageFragment) {
    super.applyTheme(controller)

    controller.notifyEntrySelected(entry)
  }
}
