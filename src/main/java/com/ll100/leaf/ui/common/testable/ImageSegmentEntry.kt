/*
 * Applies the inherited timed-audio theme for the question's begin media, then marks this entry
 * selected; a null media URL or duration throws at construction.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

class ImageSegmentEntry(private var entry: TestPaperEntry, question: Question) : TimedAudioTestable(question.beginMediaUrl!!, question.beginMediaDuration!!.toDouble()) {
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)
        controller.notifyEntrySelected(entry)
    }
}
