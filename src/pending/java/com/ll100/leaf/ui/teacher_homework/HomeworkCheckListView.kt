/*
 * Shows every entry of a page at full height, and passes an answer-sheet map and a row click
 * callback to each adapter it builds. bind must be called before render, because render reads both
 * lateinit fields.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.testable.EntriesPage
import com.ll100.leaf.ui.common.testable.PageRenderable

class HomeworkCheckListView(context: Context?, attrs: AttributeSet?) :
    ExpandableHeightListView(context, attrs), PageRenderable {
    lateinit var uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>
    lateinit var clickQuestionItemAction: (TestPaperEntry) -> Unit

    override fun render(page: EntriesPage) {
        val entries = page.entries
        // Each render builds a new adapter from the page's entries, and setExpanded(true) makes
        // the list measure all of its rows.
        setAdapter(HomeworkCheckListAdapter(entries, uncheckedAnswerSheetsMapping, clickQuestionItemAction))
        setExpanded(true)
    }

    fun bind(
        uncheckedAnswerSheetsMapping: Map<Long, Set<AnswerSheet>>,
        clickQuestionItemAction: (TestPaperEntry) -> Unit
    ) {
        this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
        this.clickQuestionItemAction = clickQuestionItemAction
    }
}
