/*
 * Builds the pages of a statistics pager. The given pages are copied into the list handed to
 * PageAdapter, and createPageView asks each page through accept2 which kind it is. A question page
 * becomes a QuestionStatGridView with auto-fitted 55dp columns, set up with the click callback,
 * style, answers, revision items and question collector. A heading entry becomes a primary or
 * secondary header view. The view is written into the supplied Result2 instead of being returned.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model2.Result2
import com.ll100.leaf.ui.teacher_workout.PageAdapter
import com.ll100.leaf.utils.DimensionUtils

class StatisticsPageAdapter constructor(
    pages: List<TestablePage>,
    val questionRepo: QuestionIdCollector,
    val onItemClick: (Long) -> Unit,
    val style: TestableStyle,
    val revisionItems: List<QuestionState> = mutableListOf(),
    val answers: List<Answer>? = mutableListOf(),
    buildPages: MutableList<TestablePage> = mutableListOf()
) : PageAdapter(buildPages) {

    init {
        for (page in pages) {
            // buildPages is the same list given to PageAdapter, so these additions fill the
            // adapter's pages after the super constructor has run.
            buildPages.add(page)
        }
    }

    override fun createPageView(page: TestablePage, parent: ViewGroup, result: Result2<View>) {
        return page.accept2(object : PageListener {
            override fun onPageSelected(questionPage: QuestionPage) {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_grid, parent, false)
                // The cast relies on the question_stat_grid layout's root being a
                // QuestionStatGridView; any other root throws ClassCastException.
                view = view as QuestionStatGridView
                // Columns are 55dp wide, converted to pixels, and their count fits the available width.
                view.setColumnWidth(DimensionUtils.dpToPx(parent.context, 55f))
                view.setNumColumns(GridView.AUTO_FIT)

                view.configure(onItemClick, style, answers, revisionItems, questionRepo)
                result.value = view
            }

            override fun onPageChanged(headingEntry: HeadingEntry) {
                // Primary headings and other headings inflate different header layouts, and
                // neither is bound to data here.
                if (headingEntry.primaryHeading) {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                    result.value = view
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                    result.value = view
                }
            }
        })
    }

}
