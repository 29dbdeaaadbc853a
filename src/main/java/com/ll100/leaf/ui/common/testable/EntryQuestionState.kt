/*
 * Builds a ConditionalEntry from one test paper entry and one question.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

class EntryQuestionState(entry: TestPaperEntry, question: Question) : ConditionalEntry(entry, question) {
}
