/*
 * Callbacks for page selection, change, removal and addition, each with an empty default body;
 * TestPaperPageVisitor is a second name for this interface.
 */
package com.ll100.leaf.ui.common.testable

interface PageListener {
    fun onPageSelected(page: QuestionPage) {}
    fun onPageChanged(page: HeadingEntry) {}
    fun onPageRemoved(page: TestablePage) {}
    fun onPageAdded(page: SuitePage) {}
}

typealias TestPaperPageVisitor = PageListener
