/*
 * Shows the students of one homework in a two-column grid, lets a teacher reorder them from a
 * spinner, and opens a review screen when a student's paper is picked. onViewReady copies the
 * homework, workathon, students, papers and score data from the hosting HomeworkMainActivity. It
 * then builds the spinner, the grid adapter and the paper index in that order, because sorting
 * reads both the spinner's selection and the adapter. Every comparator looks papers up in
 * homeworkPapersByWorkathonerId, so loadData must fill that map before any sort. Ranks are
 * numbered from a separately sorted copy and handed to the adapter through rankByWorkathonerId.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import app.metadata.Version
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.FetchSubmittedAnswerSheetsRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.utils.ChainComparator
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.xw.repo.VectorCompatTextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.dip
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * Hosts the student grid and acts as its own spinner listener, so every change of sort choice
 * re-sorts the list and recomputes ranks.
 */
@Version(R.layout.fragment_homework_info)
class HomeworkWorkathonFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    //View
    private val workathonerGridView: ExpandableGridView by bindView(R.id.workathon_workathoner_grid_view)
    private val sortWorkathonerSpinner: Spinner by bindView(R.id.sort_workathoner_spinner)
    private val scoreRuleTextView: VectorCompatTextView by bindView(R.id.score_ruler_dialog_text)
    private val dividerView: View by bindView(R.id.divider_view)
    private val scrollView : NestedScrollView by bindView(R.id.scroll_view)

    //Model
    lateinit var workathonersGridAdapter: WorkathonerAdapter
    /**
     * Sorted in place by sortWorkathoners and shown by the grid adapter.
     */
    private var workathoners: MutableList<StudentHolder> = mutableListOf()
    private var homeworkPapers: List<HomeworkPaper> = mutableListOf()
    /**
     * Keyed by the paper's workathonerId but read with StudentHolder.id, so the two ids must match
     * for a student's paper to be found. A student with no entry is treated as having no paper.
     */
    val homeworkPapersByWorkathonerId: HashMap<Long, HomeworkPaper> = hashMapOf()
    lateinit var homework: Courseware
    lateinit var workathon: Workathon
    /**
     * Parsed with BigDecimal(String) for the adapter, so it must be a numeric string; text that is
     * not a number throws NumberFormatException.
     */
    private var totalScore: String? = null
    var testPaperInfo: PaperBundle? = null
        private set
    var answerSheet: HomeworkRecord? = null
    var interpretation: QuestionDetailIndex? = null
        private set

    //Comparators
    private val sortComparators = LinkedHashMap<String, Comparator<StudentHolder>>()

    //Sort labels
    companion object {
        // These labels are both the spinner's entries and the keys of sortComparators, and
        // sortWorkathoners matches the selected text back to them by string equality.
        private val sortByAccuracyLabel = "按正确率排序"
        private val sortByScoreLabel = "按分数排序"
        private val sortByNameLabel = "按姓名排序"
        private val sortByRankLabel = "按等级排序"

        fun newInstance(): HomeworkWorkathonFragment {
            return HomeworkWorkathonFragment()
        }
    }

    //Workathoner comparators
    inner class StudentNameComparator : Comparator<StudentHolder> {
        /**
         * A null name counts as an empty string, so it sorts first. String.compareTo orders by
         * character code, not by locale collation.
         */
        override fun compare(w1: StudentHolder, w2: StudentHolder): Int {
            return (w1.student.name ?: "").compareTo(w2.student.name ?: "")
        }
    }

    inner class ScoreComparator : Comparator<StudentHolder> {
        override fun compare(w1: StudentHolder, w2: StudentHolder): Int {
            val paper1 = homeworkPapersByWorkathonerId[w1.id]
            val paper2 = homeworkPapersByWorkathonerId[w2.id]
            // A missing paper or missing score becomes -1, below any real score. For example,
            // scores 90 and 75 plus one student with no paper sort ascending as none, 75, 90.
            val score1 = paper1?.score ?: BigDecimal("-1")
            val score2 = paper2?.score ?: BigDecimal("-1")

            return score1.compareTo(score2)
        }
    }

    inner class ReverseScoreComparator : Comparator<StudentHolder> {
        override fun compare(w1: StudentHolder, w2: StudentHolder): Int {
            // Swaps the arguments, so the highest score comes first and students with no score go
            // last.
            return ScoreComparator().compare(w2, w1)
        }
    }

    inner class FinishedComparator : Comparator<StudentHolder> {
        override fun compare(w1: StudentHolder, w2: StudentHolder): Int {
            val paper1 = homeworkPapersByWorkathonerId[w1.id]
            val paper2 = homeworkPapersByWorkathonerId[w2.id]

            // Sorts papers that have a finishedAt ahead of those without; a holder with no paper
            // counts as unfinished. Passing paper2 first makes true (finished) come before false.
            return (paper2?.finishedAt != null).compareTo(paper1?.finishedAt != null)
        }
    }

    inner class AccuracyComparator : Comparator<StudentHolder> {
        /**
         * Builds a text key from the pair that ScoreFormatter.gradeFor returns: the first part
         * joined to the second, with "0" when the second is null. A missing paper is graded from
         * an accuracy of -1.
         */
        fun accuracyText(paper: HomeworkPaper?): String {
            // homework must be initialised before any comparison runs, which holds because sorting
            // only starts after onViewReady assigns it.
            val grade = ScoreFormatter.gradeFor(paper?.accuracy ?: BigDecimal(-1), homework.coursewareStandard)
            return grade.first + (grade.second ?: "0")
        }

        override fun compare(w1: StudentHolder, w2: StudentHolder): Int {
            val paper1 = homeworkPapersByWorkathonerId[w1.id]
            val paper2 = homeworkPapersByWorkathonerId[w2.id]

            // Compares the grade keys as plain strings in ascending order, not as numbers.
            return accuracyText(paper1).compareTo(accuracyText(paper2))
        }
    }

    private fun initGridView() {
        homework.testPaperPartitionId
        // The click callback receives the picked HomeworkPaper. Test papers first fetch the
        // submitted answer sheet, repeat-text and speech-text papers open their activity directly,
        // and any other homework type does nothing.
        this.workathonersGridAdapter = WorkathonerAdapter(workathoners, userBaseActivity, homeworkPapers, homework.coursewareStandard, BigDecimal(totalScore), rankByWorkathonerId) { homeworkPaper ->
            if (homework.isTestPaper()) {
                startTestPaper(homeworkPaper)
            } else if (homework.isRepeatText()) {
                // The paper, workathon and homework travel as intent extras, so the target
                // activity reads them by these keys.
                val intent = Intent(userBaseActivity, RepeatTextActivity::class.java)
                //TODO: 有序列化过程, 耗时是否影响用户体验
                intent.putExtra("homeworkPaper", homeworkPaper)
                intent.putExtra("workathon", workathon)
                intent.putExtra("homework", homework)
                startActivity(intent)
                return@WorkathonerAdapter
            } else if (homework.isSpeechText()) {
                val intent = Intent(userBaseActivity, SpeechTextActivity::class.java)
                //TODO: 有序列化过程, 耗时是否影响用户体验
                intent.putExtra("homeworkPaper", homeworkPaper)
                intent.putExtra("workathon", workathon)
                intent.putExtra("homework", homework)
                startActivity(intent)
                return@WorkathonerAdapter
            }
        }

        workathonerGridView.adapter = this.workathonersGridAdapter
        // The grid always shows two students per row.
        workathonerGridView.numColumns = 2
    }

    private fun setupSortSpinner() {
        // Why not HashMap? because the HashMap will be sorted by hashCode, not by the order of element put in
        sortComparators[sortByAccuracyLabel] = ChainComparator(FinishedComparator(), ReverseScoreComparator(), StudentNameComparator())
        sortComparators[sortByScoreLabel] = ChainComparator(FinishedComparator(), ReverseScoreComparator(), StudentNameComparator())
        sortComparators[sortByNameLabel] = ChainComparator(StudentNameComparator())
        // The rank option is added only for the two rank-based scoring standards, so other
        // homework shows three sort entries.
        if (homework.coursewareStandard == ScoreType.shanghai_rank || homework.coursewareStandard == ScoreType.rank) {
            sortComparators[sortByRankLabel] = ChainComparator(FinishedComparator(), AccuracyComparator(), StudentNameComparator())
        }

        // The spinner entries follow the map's insertion order: accuracy, score, name, then rank
        // when present. The first entry is the default selection.
        val spinnerSortWorkathonersAdapter = ArrayAdapter(userBaseActivity, R.layout.spinner_gray_item, LinkedList<String>(sortComparators.keys))
        spinnerSortWorkathonersAdapter.setDropDownViewResource(R.layout.spinner_checked_item)
        sortWorkathonerSpinner.adapter = spinnerSortWorkathonersAdapter
        sortWorkathonerSpinner.onItemSelectedListener = this
        // The drop-down spans the screen width minus 20dp.
        sortWorkathonerSpinner.dropDownWidth = DimensionUtils.screenWidth(userBaseActivity) - userBaseActivity.dip(20)
    }

    private fun showScoreRulerDialog() {
        val builder = AlertDialog.Builder(userBaseActivity)
        val dialog: AlertDialog

        // Shanghai-rank homework uses its own rules layout. All other standards use a layout whose
        // A+ and B+ labels are rendered with a superscript plus sign from HTML.
        if (homework.coursewareStandard == ScoreType.shanghai_rank) {
            // The dialog is created before its view is inflated, so the dismiss button's listener
            // can capture it.
            dialog = builder.create()
            val view = userBaseActivity.layoutInflater.inflate(R.layout.sh_ruler_dialog, null)
            val scoreRulerDismissButton = view.findViewById<Button>(R.id.score_ruler_dismiss)!!
            scoreRulerDismissButton.setOnClickListener {
                dialog.dismiss()
            }
            dialog.setView(view)
        } else {
            dialog = builder.create()
            val view = userBaseActivity.layoutInflater.inflate(R.layout.ruler_dialog, null)
            val scoreRulerDismissButton = view.findViewById<Button>(R.id.score_ruler_dismiss)!!
            val aPlusTextView = view.findViewById<TextView>(R.id.a_plus_text)!!
            aPlusTextView.text = Html.fromHtml("A<small><sup>+</sup></small>")
            val bPlusTextView = view.findViewById<TextView>(R.id.b_plus_text)!!
            bPlusTextView.text = Html.fromHtml("B<small><sup>+</sup></small>")

            scoreRulerDismissButton.setOnClickListener {
                dialog.dismiss()
            }
            dialog.setView(view)
        }
        // Back presses and outside taps are ignored, so only the dismiss button closes the dialog.
        dialog.setCancelable(false)
        dialog.show()
        var lp = dialog.getWindow()!!.getAttributes()
        // The width is set after show() at 80% of the screen. For example, a 1080px-wide screen
        // gives 864px.
        lp.width = (DimensionUtils.screenWidth(userBaseActivity) * 0.8).toInt()
        dialog.getWindow()!!.setAttributes(lp)
    }

    private fun startTestPaper(homeworkPaper: HomeworkPaper) {
        // The progress dialog stays up until the request ends; doFinally closes it on both success
        // and error.
        userBaseActivity.showProgressDialog("获取数据中...")
        fetchTestPaper(homeworkPaper)
                .doFinally(Action {
                    userBaseActivity.dismissDialog()
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { d ->
                    this.answerSheet = d
                    val intent = Intent(userBaseActivity, TestPaperPageActivity::class.java)
                    //TODO: 有序列化过程, 耗时是否影响用户体验
                    intent.putExtra("testPaperPartitionId", homework.testPaperPartitionId)
                    intent.putExtra("answerSheet", answerSheet)
                    intent.putExtra("interpretation", interpretation)
                    intent.putExtra("homeworkPaper", homeworkPaper)
                    intent.putExtra("homework3", homework)
                    intent.putExtra("testPaperInfo", testPaperInfo)
                    startActivity(intent)
                }, Consumer { e ->
                    userBaseActivity.showError(e)
                })
    }

    private fun sortWorkathoners() {
        // The selected text is always one of the sortComparators keys, because the spinner entries
        // were built from them, so the map lookup below finds a comparator.
        val selectedItem = sortWorkathonerSpinner.selectedItem.toString()

        // Tells the adapter which value to show for the current order. Text that matches no label
        // gives an empty type.
        workathonersGridAdapter.rankType = when {
            selectedItem == sortByScoreLabel -> "score"
            selectedItem == sortByRankLabel -> "rank"
            selectedItem == sortByAccuracyLabel -> "percent"
            selectedItem == sortByNameLabel -> "name"
            else -> ""
        }

        // Collections.sort is stable, so students the whole chain calls equal keep their previous
        // order.
        Collections.sort(workathoners, sortComparators[selectedItem])
        workathonersGridAdapter.notifyDataSetChanged()
    }

    /**
     * This map is handed to the adapter in initGridView and refilled in place by updateRanks.
     */
    private val rankByWorkathonerId = HashMap<Long, Int>()
    private fun updateRanks() {
        rankByWorkathonerId.clear()
        val workathoners = ArrayList<StudentHolder>()
        workathoners.addAll(this.workathoners)
        // Ranks always follow the accuracy-label chain on a copy, whatever order the spinner
        // shows. For example, Ann finished with 80, Bob finished with 95 and Cat unfinished rank
        // Bob 1, Ann 2, Cat 3. Ties still get distinct ranks, from the name order.
        Collections.sort(workathoners, sortComparators[sortByAccuracyLabel])

        workathoners.forEachIndexed { index, workathoner ->
            rankByWorkathonerId[workathoner.id] = index + 1
        }

        workathonersGridAdapter.notifyDataSetChanged()
    }

    fun loadData() {
        // Entries are added without clearing the map. A later paper with the same workathonerId
        // replaces the earlier one.
        this.homeworkPapers.forEach {
            this.homeworkPapersByWorkathonerId[it.workathonerId] = it
        }

        workathonersGridAdapter.workathonerRecords = this.homeworkPapers
        workathonersGridAdapter.totalScore = BigDecimal(this.totalScore)
        // The comparators read the map filled above, so it must be complete before this sort.
        // Ranks are not recomputed here; they are filled only from onItemSelected.
        sortWorkathoners()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Load
    ///////////////////////////////////////////////////////////////////////////

    override fun onViewReady() {
        // The cast means this fragment works only inside HomeworkMainActivity and throws
        // ClassCastException under any other host.
        val mainActivity = activity as HomeworkMainActivity

        // homework must be set before setupSortSpinner, which reads its scoring standard, and
        // before any comparator runs.
        this.homework = mainActivity.homework
        this.workathon = mainActivity.workathon
        this.workathoners = mainActivity.workathoners
        this.homeworkPapers = mainActivity.homeworkPapers
        this.testPaperInfo = mainActivity.testPaperInfo
        this.interpretation = mainActivity.interpretation
        this.totalScore = mainActivity.getTotalScore()

        // This order is required: sorting in loadData reads the spinner's selection and writes to
        // the adapter that initGridView creates.
        setupSortSpinner()
        initGridView()
        loadData()

        scoreRuleTextView.setOnClickListener {
            showScoreRulerDialog()
        }

        // Pull-to-refresh on the host works only while this list is scrolled to the top. The
        // divider is shown whenever the content is scrolled down.
        scrollView.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 0) {
                mainActivity.swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                mainActivity.swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Endpoint
    ///////////////////////////////////////////////////////////////////////////
    fun fetchTestPaper(homeworkPaper: HomeworkPaper): Observable<HomeworkRecord> {
        // Requests the submitted answer sheet for this paper's id. The returned Observable does
        // nothing until startTestPaper subscribes to it.
        return userBaseActivity.request(FetchSubmittedAnswerSheetsRequest().apply {
            useSubmittedPath()
            setHomeworkPaper(homeworkPaper.id)
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // Copy & Override
    ///////////////////////////////////////////////////////////////////////////

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Sorting runs before ranking, though the ranks come from their own copy and do not depend
        // on the order chosen here.
        sortWorkathoners()
        updateRanks()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
