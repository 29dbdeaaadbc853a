/*
 * Question page type built from an entry and a question, adding nothing to ConditionalEntry.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

class QuestionPage2 constructor(entry: TestPaperEntry, question: Question) : ConditionalEntry(entry, question) {
}
