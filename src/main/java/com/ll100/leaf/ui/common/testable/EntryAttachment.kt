/*
 * A QuestionEntryVariant for an entry and question pair, adding no members of its own.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry

class EntryAttachment(entry: TestPaperEntry, question: Question) : QuestionEntryVariant(entry, question) {

}
