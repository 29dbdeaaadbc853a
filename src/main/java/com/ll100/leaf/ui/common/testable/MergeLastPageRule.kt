/*
 * Supplies two predicates to the PageBuilder base: one matches question pages and headings, the
 * other matches a heading that comes after a group ending in a question page. When merging is
 * enabled, canJoinGroup folds each question page into an immediately preceding question page.
 */
package com.ll100.leaf.ui.common.testable

class MergeLastPageRule(private val mergeEnabled: Boolean) : PageBuilder() {

    private object PageStartPredicate : (TestablePage, PageSection) -> Boolean {
        override fun invoke(page: TestablePage, section: PageSection): Boolean {
            return page is QuestionPage || page is HeadingEntry
        }
    }

    private object LastGroupFollowPredicate : (TestablePage, List<TestablePage>) -> Boolean {
        override fun invoke(page: TestablePage, lastGroup: List<TestablePage>): Boolean {
            return page is HeadingEntry && lastGroup.last() is QuestionPage
        }
    }

    init {
        pageFilter = PageStartPredicate
        groupSpliter = LastGroupFollowPredicate
    }

    override fun canJoinGroup(page: TestablePage, section: PageSection): Boolean {
        val lastPage = section.lastPage()
        // An empty section has no page to merge into.
        if (lastPage == null) return false

        if (page is QuestionPage && lastPage is QuestionPage) {
            if (mergeEnabled) {
                // The previous page's entries are inserted first, so their order is kept. The new
                // page then takes the old page's place as the section's last page.
                page.entries.addAll(0, lastPage.entries)
                section.replaceLastPage(page)
                return true
            }
        }

        return false
    }
}
