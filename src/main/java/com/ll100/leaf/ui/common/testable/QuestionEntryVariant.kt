package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

/**
 * Adds no members; it behaves as a QuestionPage.
 */
open class QuestionEntryVariant(entry: TestPaperEntry, question: Question) : QuestionPage(entry, question)
