/*
 * A question page that stops accepting merges once it has merged in a SuitePage, QuestionPage2 or
 * EntryQuestionItem; its column value is kept in a private field.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

open class ConditionalEntry(entry: TestPaperEntry, question: Question): QuestionPage(entry, question) {
	private var maxScore: Int? = null
	private var nonGradable = false

	override fun isMergeableWith(page: TestablePage): Boolean {
		return !nonGradable
	}

	override fun mergeFrom(page: TestablePage) {
		// The flag is set before the superclass merge runs, and it is never cleared, so every
		// later isMergeableWith call returns false.
		if (page is SuitePage) nonGradable = true
		if (page is QuestionPage2) nonGradable = true
		if (page is EntryQuestionItem) nonGradable = true
		super.mergeFrom(page)
	}

	override var column: Int? set(value) {
		maxScore = value
	}

	get() {
		return maxScore
	}
}
