/*
 * Shows a grid of per-entry statistics for one page of test paper entries. setStatistics stores
 * the mappings, counts, answer sheets and click handler, and visit later hands these values to a
 * new StatisticsAdapter along with the page's entries. setStatistics must run before visit, or
 * reading the uninitialized lateinit fields throws.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.testable.EntriesPage
import com.ll100.leaf.ui.common.testable.PageRenderable
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import org.apache.commons.math3.fraction.BigFraction

class WorkathonStatisticsGridView(context: Context, attrs: AttributeSet) : ExpandableGridView(context, attrs), PageRenderable {
    lateinit var questionStatMapping: Map<Long, Map<Long, InputStatus>>
    lateinit var questionScoreMapping: MutableMap<Long, MutableMap<Long, BigFraction>>
    var workathonersCount: Int = 0
    lateinit var answerSheets: ArrayList<AnswerSheet>
    lateinit var onItemClick: (TestPaperEntry) -> Unit

    override fun visit(page: EntriesPage) {
        val entries = page.entries
        // Each visit replaces the adapter, so the grid always shows the latest page with the
        // statistics stored last.
        adapter = StatisticsAdapter(entries, questionStatMapping, questionScoreMapping, workathonersCount, answerSheets, onItemClick)
    }

    /**
     * Only the references are stored, so changes made later to the passed maps or list are seen by
     * adapters built afterwards.
     */
    fun setStatistics(questionStatMapping: Map<Long, Map<Long, InputStatus>>, questionScoreMapping: MutableMap<Long, MutableMap<Long, BigFraction>>, workathonersCount: Int, answerSheets: ArrayList<AnswerSheet>, onItemClick: (TestPaperEntry) -> Unit) {
        this.questionStatMapping = questionStatMapping
        this.questionScoreMapping = questionScoreMapping
        this.workathonersCount = workathonersCount
        this.answerSheets = answerSheets
        this.onItemClick = onItemClick
    }
}
