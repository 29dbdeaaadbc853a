/*
 * Turns each TestablePage into a view through the page's listener callbacks. A heading page
 * inflates a primary or secondary header layout. A question page inflates a
 * WorkathonStatisticsGridView and fills it with the stat and score mappings, answer sheets and
 * question collector. The chosen view is handed back through the Result2 holder instead of a
 * return value.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.Result2
import com.ll100.leaf.ui.common.testable.HeadingEntry
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.TestablePage
import com.ll100.leaf.utils.DimensionUtils
import org.apache.commons.math3.fraction.BigFraction

/**
 * questionStatMapping and questionScoreMapping are two-level maps keyed by Long ids. onItemClick
 * is forwarded to every grid and receives the tapped TestPaperEntry.
 */
class WorkathonStatisticsAdapter(
        pages: List<TestablePage>,
        val questionStatMapping: Map<Long, Map<Long, AnswerState>>,
        val questionScoreMapping: Map<Long, Map<Long, BigFraction>>,
        val columns: Int,
        var answerSheets: ArrayList<HomeworkRecord>,
        var questionRepo: QuestionIdCollector,
        val onItemClick: (entry: TestPaperEntry) -> Unit) : PageAdapter(pages) {

    override fun createPageView(page: TestablePage, parent: ViewGroup, result: Result2<View>) {
        // result.value is set only from within the callback the page invokes, so a page that calls
        // neither leaves the holder unset.
        page.accept(object : PageListener {
            override fun onPageChanged(entry: HeadingEntry) {
                if (entry.primaryHeading) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }

            override fun onPageSelected(page: QuestionPage) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_grid, parent, false) as WorkathonStatisticsGridView
                // A dp value converted to pixels is stored as the column width; the grid's column
                // layout comes from columns passed to setData.
                view.numColumns = GridView.AUTO_FIT
                // For example, 80dp becomes 240px on a screen with a density of 3.
                view.columnWidth = DimensionUtils.dpToPx(parent.context, 80f)
                view.setData(questionStatMapping, questionScoreMapping, columns, answerSheets, onItemClick, questionRepo)
                result.value = view
            }
        })
    }
}
