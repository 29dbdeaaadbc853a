/*
 * Passes an entry and its question unchanged to ConditionalEntry.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

class EntryQuestionItem(entry: TestPaperEntry, question: Question) : ConditionalEntry(entry, question)
