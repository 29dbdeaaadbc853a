/*
 * Shows a test paper's question pages as a list for one homework, in one of three modes: pending
 * when there is no answer sheet, locked while an exam is not yet confirmed, or finished with the
 * student's answers and revision items. newInstance packs the inputs into the fragment arguments,
 * and onViewReady unpacks them under the same keys. onViewReady then filters the paper entries by
 * partition, groups them into pages through MergeLastPageRule and hands the pages with the
 * question repo to a StatisticsPageAdapter. The host must be a TestPaperActivity, whose swipe
 * refresh this fragment switches on and off as the content scrolls.
 */
package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.MergeLastPageRule
import com.ll100.leaf.ui.common.testable.StatisticsPageAdapter
import com.ll100.leaf.ui.common.testable.TestableStyle
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.model.Workathon
import org.jetbrains.anko.bundleOf
import viewbinding.bindView

@Version(R.layout.fragment_homework_testpaper_detail)
class TestPaperDetailFragment : BaseFragment() {

    companion object {
        fun newInstance(
            answerSheet: HomeworkRecord?,
            homework: Homework,
            workathon3: Workathon,
            homeworkPaper: HomeworkPaper?,
            testPaperInfo: TestPaperInfo?
        ): TestPaperDetailFragment {
            val fragment = TestPaperDetailFragment()
            val arguments = bundleOf(
                "homework" to homework, "workathon3" to workathon3,

                "testPaperInfo" to testPaperInfo
            )

            // The keys "answerSheet" and "homeworkPaper3" must match the reads in onViewReady.
            // Either value may be null, and the `as?` casts there read a null back as null.
            arguments.putSerializable("answerSheet", answerSheet)
            arguments.putSerializable("homeworkPaper3", homeworkPaper)

            fragment.arguments = arguments
            return fragment
        }
    }

    val recyclerView: RecyclerView by bindView(R.id.recycler)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    private var answerSheet: HomeworkRecord? = null
    private var homeworkPaper: HomeworkPaper? = null

    lateinit var workathon3: Workathon
    lateinit var homework3: Homework
    lateinit var testPaperInfo: TestPaperInfo

    /**
     * These are placeholders that onViewReady replaces with repos built from testPaperInfo.
     */
    private var questionRepo = QuestionIdCollector()
    private var suiteRepo = MediaLoader()

    // invoked with the id of a tapped question
    var onQuestionSelected: ((questionId:Long) -> Unit)? = null

    override fun onViewReady() {
        answerSheet = arguments!!.getSerializable("answerSheet") as? HomeworkRecord
        homeworkPaper = arguments!!.getSerializable("homeworkPaper3") as? HomeworkPaper

        // Unlike the two reads above, these use plain casts, so the fragment requires all three
        // values to have been supplied and non-null.
        workathon3 = arguments!!.getSerializable("workathon3") as Workathon
        homework3 = arguments!!.getSerializable("homework") as Homework
        testPaperInfo = arguments!!.getSerializable("testPaperInfo") as TestPaperInfo

        val testPaper = testPaperInfo.testPaper
        val schoolbook = homework3.schoolbook

        questionRepo = testPaperInfo.buildQuestionRepo()
        suiteRepo = testPaperInfo.buildSuiteRepo()

        val testPaperActivity = activity as TestPaperActivity
        // Away from the top, pull-to-refresh is disabled so that a downward drag scrolls the
        // content back up, and the divider appears. At scrollY 0, refresh is enabled again and the
        // divider is hidden.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > 0) {
                testPaperActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                testPaperActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }

        // If the homework names a partition, only entries with that partition id are kept; for
        // example, id 3 keeps only entries whose partitionId is 3. A null id keeps every entry. If
        // no entry matches, the list of pages comes out empty.
        val filteredTestPaperEntries = homework3.testPaperPartitionId?.let { id ->
            testPaperInfo.testPaperEntries.filter { it.partitionId == id }
        } ?: testPaperInfo.testPaperEntries

        // The pages come from the filtered entries and both repos after process has run, with
        // merging turned on.
        val processor = MergeLastPageRule(mergeEnabled = true)
        processor.process(filteredTestPaperEntries, questionRepo, suiteRepo)
        val pages = processor.buildPages()

        if (answerSheet == null) {
            recyclerView.adapter = StatisticsPageAdapter(pages, questionRepo, onItemClick = { id -> onQuestionSelected?.invoke(id) }, style = TestableStyle.PENDING)
        } else {
            // `!= true` treats a null homeworkPaper like an unconfirmed one, so an exam with no
            // paper stays locked.
            if (workathon3.stage == "exam" && homeworkPaper?.isConfirmed != true) { // 考试未批阅时，点击只提示等待批阅
                recyclerView.adapter = StatisticsPageAdapter(pages, questionRepo, onItemClick = { appActivity().showMessage("请等待老师批阅，批阅后才能查看") }, style = TestableStyle.PENDING)
            } else {
                // answerSheet is a mutable property, so it cannot be smart-cast. It was checked
                // for null above, which makes `!!` hold here.
                val revisionItems = answerSheet!!.revisionItems
                val answers = ArrayList(answerSheet!!.answerInputs.map { Answer(it) })

                recyclerView.adapter = StatisticsPageAdapter(pages, questionRepo, onItemClick = { id -> onQuestionSelected?.invoke(id) },
                    style = TestableStyle.FINISHED, revisionItems = revisionItems, answers = answers)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The list scrolls as part of the outer NestedScrollView, and that scroll is what drives
        // the listener above.
        recyclerView.isNestedScrollingEnabled = false
    }
}
