/*
 * Shows per-question answer statistics for a homework. When the view is ready, it reads the
 * homework, students, paper and answer sheets from the hosting HomeworkMainActivity. It then folds
 * every sheet's answer inputs into two maps: one for answer state and one for summed score, each
 * keyed by question id and then by sheet id. It builds pages from the paper entries, limited to
 * the homework's partition when one is set, and gives the pages and maps to
 * WorkathonStatisticsAdapter. Tapping an entry packs its context into a bucket and starts
 * WorkathonersQuestionStateActivity for a result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.MergeLastPageRule
import com.ll100.leaf.ui.common.testable.PageBuilder
import com.ll100.leaf.utils.plus
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.AnswerSheetCollection
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.StudentHolder
import java.io.Serializable
import viewbinding.bindView
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_homework_detail)
class HomeworkDetailFragment2 : BaseFragment() {
    /**
     * Set to the number of workathoners in onViewReady and passed on to the adapter.
     */
    private var questionCount: Int = 0
    lateinit var homework: Courseware
    lateinit var suiteRepo : MediaLoader
    lateinit var testPaperInfo: PaperBundle
    lateinit var interpretation: QuestionDetailIndex
    lateinit var recycleAdapter: WorkathonStatisticsAdapter
    var answerSheets = ArrayList<AnswerSheet>()

    var workathoners: List<StudentHolder> = ArrayList()

    /**
     * Maps question id, then answer sheet id, to the state chosen by buildAnswerMaps.
     */
    private var answerStates: MutableMap<Long, MutableMap<Long, AnswerState>> = hashMapOf()
    /**
     * Maps question id, then answer sheet id, to the sum of that sheet's input scores for the
     * question.
     */
    private var scores: MutableMap<Long, MutableMap<Long, BigFraction>> = hashMapOf()

    val recyclerView: RecyclerView by bindView(R.id.recycler)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)

    companion object {
        fun create(): HomeworkDetailFragment2 {
            return HomeworkDetailFragment2()
        }
    }

    /**
     * Rebuilds both maps from scratch, so it must run after answerSheets is assigned. Running it
     * again does not double-count.
     */
    private fun buildAnswerMaps() {
        answerStates.clear()
        scores.clear()

        for (answerSheet in answerSheets) {
            for (answerInput in answerSheet.answerInputs) {
                val questionId = answerInput.questionId
                (answerStates[questionId] ?: hashMapOf()).let{
                    answerStates[questionId] = it
                }
                // Keep the earliest state in pending, wrong, correct order across the sheet's inputs
                val currentState = answerStates[questionId]!![answerSheet.id]
                // takeWhile keeps only the states ranked before the current one, and filter keeps
                // the input's own state among them. For example, current correct with input wrong
                // gives [pending, wrong], so wrong is stored. Current wrong with input correct
                // gives [pending], so nothing changes. With no current state, any of the three is
                // stored.
                arrayListOf(AnswerState.pending, AnswerState.wrong, AnswerState.correct)
                    .takeWhile { state -> currentState != state }
                    .filter { state -> answerInput.state == state }
                    .forEach { state -> answerStates[questionId]!![answerSheet.id] = state }

                (scores[questionId] ?: hashMapOf()).let{
                    scores[questionId] = it
                }
                // A missing score counts as zero, so a sheet with two inputs scoring 1/2 and 1/4
                // on one question sums to 3/4.
                val questionScore = scores[questionId]!![answerSheet.id] ?: BigFraction.ZERO
                scores[questionId]!![answerSheet.id] = questionScore + (answerInput.score ?: BigFraction.ZERO)
            }
        }
    }

    override fun onViewReady() {
        val mainActivity = activity as HomeworkMainActivity

        homework = mainActivity.homework
        workathoners = mainActivity.workathoners
        questionCount = workathoners.size
        testPaperInfo = mainActivity.testPaperInfo!!
        interpretation = mainActivity.interpretation!!
        answerSheets = mainActivity.answerSheets as ArrayList<AnswerSheet>

        buildAnswerMaps()

        val builder: PageBuilder = MergeLastPageRule(true)
        // Swipe-to-refresh is only enabled at the very top, so pulling down mid-list scrolls
        // instead of refreshing. The divider shows whenever the content is scrolled.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if(scrollY > 0) {
                mainActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else{
                mainActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })

        // A partitioned homework shows only the paper entries whose partitionId matches its own.
        val renderings = if (homework.testPaperPartitionId != null) {
            testPaperInfo.testPaperEntries.filter { te -> te.partitionId == homework.testPaperPartitionId }
        } else {
            testPaperInfo.testPaperEntries
        }

        builder.process(renderings, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())
        val pages = builder.buildPages()
        // suiteRepo is read from the builder after process and buildPages, and the click handler
        // below uses it.
        suiteRepo = builder.suiteRepo
        val questionRepo = testPaperInfo.buildQuestionRepo()

        recycleAdapter = WorkathonStatisticsAdapter(pages, answerStates, scores, questionCount, answerSheets, questionRepo) { questionEntry ->
            val question = questionRepo.idIndex.getLast(questionEntry.questionId ?: -1L)!!
            val questionSuite = suiteRepo.idIndex.getLast(question.suiteId ?: -1L)

            // The bucket's key pairs travel in the intent alongside the workathoners list and the
            // question's suite.
            val bucket = accountActivity().bucketRegistry.createBucket().apply {
                put("testPaperInfo", testPaperInfo)
                put("homework", homework)
                put("questionEntry", questionEntry)
                put("interpretation", interpretation)
                put("answerSheetList", AnswerSheetCollection(answerSheets))
            }
            startActivityForResult(accountActivity().intentFor<WorkathonersQuestionStateActivity>("workathoners" to (workathoners as Serializable), *bucket.getKeyPairs(), "questionSuite" to questionSuite), HomeworkMainActivity.resultRequestCode)
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = recycleAdapter
        // Turning off nested scrolling lets the enclosing NestedScrollView do all the scrolling,
        // so its listener above sees every scroll.
        recyclerView.isNestedScrollingEnabled = false
    }

}
