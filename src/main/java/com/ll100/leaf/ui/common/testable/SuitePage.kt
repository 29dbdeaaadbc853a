/*
 * A page for a single suite entry, marked when the suite is hidden. Its resetView always enables
 * the view, and mergeFrom puts a group's entries in front.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry

class SuitePage(entry: TestPaperEntry, suite: QuestionSuite) : TestablePage(mutableListOf(entry)) {
    val suite: QuestionSuite = suite
    init {
        this.entryId = entry.id
        this.marked = suite.hide
    }

    override fun accept(visitor: PageListener) {
        visitor.onPageAdded(this)
        visitor.onPageRemoved(this)
    }

    override fun resetView(view: RecognitionCallback, testPaperEntries: SuiteCatalogModel) {
        super.resetView(view, testPaperEntries)
        view.onEnabledChanged(true)
    }

    fun mergeFrom(page: EntryListGroup) {
        // Only entries are merged, and they are inserted ahead of the existing ones.
        entries.addAll(0, page.entries)
    }
}
