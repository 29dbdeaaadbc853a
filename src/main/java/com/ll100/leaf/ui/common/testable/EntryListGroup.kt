/*
 * A page that starts with one entry and can take in the entries of other pages.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.TestPaperEntry

open class EntryListGroup(entry: TestPaperEntry) : TestablePage(mutableListOf(entry)) {

  fun appendItemsFrom(page: TestablePage?) {
    // A null page adds nothing.
    entries.addAll(page?.entries ?: mutableListOf())
  }
}
