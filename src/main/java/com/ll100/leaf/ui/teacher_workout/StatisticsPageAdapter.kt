/*
 * Builds the view for one statistics page: createPageView gives the page a listener, and the
 * listener callback the page calls inflates a layout and stores it in result.value. For a question
 * page it makes a HomeworkCheckListView wired with the constructor's answer sheet mapping, click
 * action and question collector. For a heading entry it makes a primary or a secondary header
 * layout, chosen by primaryHeading.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model2.Result2
import com.ll100.leaf.ui.common.testable.HeadingEntry
import com.ll100.leaf.ui.common.testable.PageListener
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.TestablePage

class StatisticsPageAdapter(
    pages: ArrayList<TestablePage>,
    val uncheckedAnswerSheetsMapping: Map<Long, Set<HomeworkRecord>>,
    val questionRepo: QuestionIdCollector,
    val clickQuestionItemAction: (TestPaperEntry) -> Unit
): PageAdapter(pages) {
    override fun createPageView(page: TestablePage, parent: ViewGroup, result: Result2<View>) {
        val listener = object: PageListener {
            override fun onPageSelected(page: QuestionPage) {
                // The inflated root is cast with as, so the layout's root must be a
                // HomeworkCheckListView or a ClassCastException is thrown; attachToRoot is false,
                // so parent supplies only layout params.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.homework_check_preview_list, parent, false) as HomeworkCheckListView
                view.setup(uncheckedAnswerSheetsMapping, clickQuestionItemAction, questionRepo)

                result.value = view
            }

            override fun onPageChanged(page: HeadingEntry) {
                val headerView = if (page.primaryHeading) {
                    LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
                result.value = headerView
            }
        }

        page.accept(listener)
    }
}
