/*
 * Shows per-question statistics as a grid that is rebuilt whenever a question page is selected.
 * setData stores the statistics maps, the participant count, the answer sheets, the click handler
 * and the question collector. onPageSelected then combines them with the page's entries into a
 * fresh StatisticsGridAdapter.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import org.apache.commons.math3.fraction.BigFraction

class WorkathonStatisticsGridView(context: Context, attrs: AttributeSet) : ExpandableGridView(context, attrs), PageListener {
    /**
     * The lateinit fields must all be set through setData before any page is selected.
     */
    lateinit var questionStatMapping: Map<Long, Map<Long, AnswerState>>
    lateinit var questionScoreMapping: Map<Long, Map<Long, BigFraction>>
    var workathonersCount = 0
    lateinit var answerSheets: ArrayList<HomeworkRecord>
    lateinit var questionRepo: QuestionIdCollector
    lateinit var onItemClick: (entry: TestPaperEntry) -> Unit

    /**
     * Each selection replaces the adapter rather than updating it, so the grid shows only the
     * entries of the current page. If setData has not run, reading a lateinit field here throws
     * UninitializedPropertyAccessException.
     */
    override fun onPageSelected(page: QuestionPage) {
        val testEntrys = page.entries
        this.adapter = StatisticsGridAdapter(testEntrys, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick, questionRepo)

    }

    /**
     * Only stores the values. The visible grid keeps its old adapter until the next
     * onPageSelected.
     */
    fun setData(questionStatMapping: Map<Long, Map<Long, AnswerState>>,
                questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
                workathonersCount: Int, answerSheets: ArrayList<HomeworkRecord>, onItemClick: (entry: TestPaperEntry) -> Unit, questionRepo: QuestionIdCollector) {
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
        this.questionRepo = questionRepo
    }
}
