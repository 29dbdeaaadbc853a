/*
 * A heading entry that absorbs only pages whose first entry is a text block, appending all of
 * their entries. Other pages are rejected with false. An empty page throws at first().
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.BlockType

class TextPageCollector(entry: TestPaperEntry) : HeadingEntry(entry) {
    fun addTextPage(page: TestablePage): Boolean {
        if (page.entries.first().type != BlockType.text) return false
        entries.addAll(page.entries)
        return true
    }
}
