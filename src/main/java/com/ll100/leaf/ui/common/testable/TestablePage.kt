/*
 * Serializable base page holding test-paper entries, with visitor and view-reset hooks that
 * subclasses override.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry
import java.io.Serializable

open class TestablePage : Serializable {
    var marked: Boolean = false
    var entries: MutableList<TestPaperEntry> = ArrayList()
        private set
    var entryId = 0L

    constructor() {
    }

    constructor(entries: MutableList<TestPaperEntry>) {
        // Takes the first entry's id, so an empty list throws.
        entryId = entries.first().id
        this.entries = entries
    }

    open fun accept(visitor: PageListener) {
        // By default a page reports itself to the visitor as removed.
        visitor.onPageRemoved(this)
    }

    fun accept2(visitor: PageListener) = accept(visitor)

    open fun resetView(view: RecognitionCallback, testPaperEntries: SuiteCatalogModel) {
        view.onRecordingChanged(false)
        view.onEnabledChanged(false)
    }
}
