/*
 * Stores a section's pages as ordered groups of pages; each append either starts a new group or
 * extends the last one, and the last-page helpers read or trim the tail of that structure.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model2.BaseModel

class PageSection : BaseModel() {
    var groups = ArrayList<ArrayList<TestablePage>>()
    var heading: TextPageCollector? = null

    fun appendGroup(page: TestablePage) {
        this.groups.add(arrayListOf(page))
    }

    fun appendPageToLastGroup(page: TestablePage) {
        this.groups.last().add(page)
    }

    fun lastPage(): TestablePage? {
        val lastGroup = this.groups.lastOrNull()
        if (lastGroup?.isEmpty() == true) {
            if (this.groups.size == 1) {
                return null
            } else {
                // An empty last group is skipped: with groups [[a,b],[]] this returns b.
                return this.groups[this.groups.size - 2].lastOrNull()
            }
        } else {
            return lastGroup?.lastOrNull()
        }
    }

    fun removeLastPage() {
        var lastGroup = this.groups.last()
        // An empty trailing group is dropped first so the removal reaches the previous group's
        // last page; last() throws if no groups or pages remain.
        if (lastGroup.isEmpty() && this.groups.size > 1) {
            this.groups.removeAt(this.groups.size - 1)
            lastGroup = this.groups.last()
        }
        lastGroup.remove(lastGroup.last())
        this.groups[this.groups.size - 1] = lastGroup
    }

    fun replaceLastPage(page: TestablePage) {
        val lastPage = this.groups.last()
        // The new page goes into a fresh group rather than the emptied one, which stays behind as
        // an empty group.
        lastPage.remove(lastPage.last())
        this.appendGroup(page)
    }
}

typealias TestableSection = PageSection
