/*
 * Folds incoming pages into the current section while PageBuilder assembles them. The group
 * splitter starts a new group when a non-question page follows a question page. canJoinGroup tries
 * fixed merge cases in order, then lets a question page absorb trailing mergeable pages. Each
 * merge rewrites the section's last slot in place.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionKind

class PageMerger : PageBuilder() {

    private object LastGroupPredicate : Function2<TestablePage, List<TestablePage>, Boolean> {
        override fun invoke(page: TestablePage, lastGroup: List<TestablePage>): Boolean {
            // lastGroup must be non-empty, as last() throws on an empty list.
            val lastPage = lastGroup.last()
            return page !is QuestionPage && lastPage is QuestionPage
        }
    }

    init {
        this.groupSpliter = LastGroupPredicate
    }

    override fun canJoinGroup(page: TestablePage, section: PageSection): Boolean {
        val lastPage = section.lastPage()
        if (lastPage != null) {
            // SuitePage + EntryListGroup
            if (page is SuitePage && lastPage is EntryListGroup) {
                page.mergeFrom(lastPage)
                section.replaceLastPage(page)
                return true
            } else if (page is EntryListGroup && lastPage is EntryListGroup) {
                lastPage.appendItemsFrom(page)
                section.replaceLastPage(lastPage)
                return true
            } else if (lastPage is SuitePage && lastPage.suite.type == QuestionKind.cloze && page is QuestionPage) {
                page.mergeFrom(lastPage)
                section.replaceLastPage(page)
                return true
            } else if (page is QuestionPage && lastPage is QuestionPage) {
                // Two question pages join only when both start with questions of the same cloze
                // suite; a null suiteId is looked up as -1.
                val question = page.questionList.first()
                val suite = suiteRepo.idIndex.getLast(question.suiteId ?: -1)
                if (suite != null && suite.type == QuestionKind.cloze && question.suiteId == lastPage.questionList.first().suiteId) {
                    page.mergeFrom(lastPage)
                    section.replaceLastPage(page)
                    return true
                }
            }
            if (page is QuestionPage) {
                return mergeTrailingPages(page, section)
            }
        }
        return false
    }

    fun mergeTrailingPages(page: QuestionPage, section: PageSection): Boolean {
        var holdLastPage = section.lastPage()
        var merged = false
        // Pages are taken newest first: if the section ends with A then B, both mergeable, B is
        // merged, then A, and page is appended once to the last group.
        while (holdLastPage != null && page.isMergeableWith(holdLastPage)) {
            merged = true
            section.removeLastPage()
            page.mergeFrom(holdLastPage)
            holdLastPage = section.lastPage()
        }
        if (merged) {
            section.appendPageToLastGroup(page)
        }
        return merged
    }
}
