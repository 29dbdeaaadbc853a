/*
 * Shows the entries of whichever question page gets selected, building each row from the unchecked
 * answer sheets and the question lookup passed to setup.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage

class HomeworkCheckListView(context: Context?, attrs: AttributeSet?) : ExpandableHeightListView(
    context, attrs), PageListener {

    lateinit var uncheckedAnswerSheetsMapping: Map<Long, Set<HomeworkRecord>>
    lateinit var clickQuestionItemAction: (TestPaperEntry) -> Unit

    lateinit var questionRepo: QuestionIdCollector

    override fun onPageSelected(page: QuestionPage) {
        val questions = page.entries
        // A new adapter is built per page, and setExpanded makes the list take the height of all
        // its rows.
        setAdapter(HomeworkCheckDetailAdapter(questions, uncheckedAnswerSheetsMapping, questionRepo, clickQuestionItemAction))
        setExpanded(true)
    }

    /**
     * Must run before the first page is selected, since onPageSelected reads these lateinit fields
     * and would throw otherwise.
     */
    fun setup(uncheckedAnswerSheetsMapping: Map<Long, Set<HomeworkRecord>>, clickQuestionItemAction: (TestPaperEntry) -> Unit, questionRepo: QuestionIdCollector) {
        this.uncheckedAnswerSheetsMapping = uncheckedAnswerSheetsMapping
        this.clickQuestionItemAction = clickQuestionItemAction
        this.questionRepo = questionRepo
    }
}
