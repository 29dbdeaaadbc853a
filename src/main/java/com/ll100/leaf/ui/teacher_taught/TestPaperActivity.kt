/*
 * Shows a teacher's view of one test paper. Each refresh fetches the paper bundle by the
 * courseware token, then its interpretation, and renders the pages as a pending list. The footer
 * either publishes the paper or starts a test run. Publishing goes through a partition picker when
 * the paper has partitions, and straight to the class list otherwise. A test run requests a new
 * answer sheet and opens the page activity; when that returns a sheet, the list is re-rendered in
 * finished style with the answers, and the footer is hidden. onSessionReady must run first,
 * because it sets textbook, courseware, schoolbook and homeworks, which every later request reads.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.PaperSummary
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.ScoringMode
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TestPaperAnswerSheetStartRequest
import com.ll100.leaf.request.TestPaperInfoRequest2
import com.ll100.leaf.request.TestPaperInterpretationRequest
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.MergeLastPageRule
import com.ll100.leaf.ui.common.testable.StatisticsPageAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPreviewFragment
import com.ll100.leaf.ui.common.testable.TestableStyle
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableDetailDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import org.jetbrains.anko.intentFor

/**
 * The activity is also its own swipe listener, so each pull-to-refresh runs a full reload of
 * bundle and interpretation.
 */
@Version(R.layout.activity_teacher_study_test_paper)
class TestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Views are looked up on first access; the !! makes a missing id crash at that point.
     */
    private val swipeRefreshLayout: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.study_test_paper_swipe)!!
    }
    private val headerView: StudyTestableHeader by lazy {
        findViewById<StudyTestableHeader>(R.id.study_test_paper_header_view)!!
    }
    private val footerSection: TeacherTaughtFooterSection by lazy {
        findViewById<TeacherTaughtFooterSection>(R.id.start_layout)!!
    }
    private val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.recycler)!!
    }
    private val dividerView: View by lazy {
        findViewById<View>(R.id.divider_view)!!
    }
    private val scrollView: NestedScrollView by lazy {
        findViewById<NestedScrollView>(R.id.scroll_view)!!
    }
    private val partitionNameText: TextView by lazy {
        findViewById<TextView>(R.id.secondary_title)!!
    }

    /**
     * courseware, textbook and schoolbook are assigned in onSessionReady; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var courseware: Courseware2
    lateinit var textbook: Textbook
    lateinit var schoolbook: Schoolbook
    /**
     * Assigned only in loadTestPaper's success chain, so renderPaper, requestInterpretation and
     * startTesting all depend on a finished load.
     */
    lateinit var testPaperInfo: PaperBundle
    var interpretation: QuestionDetailIndex? = null
    /**
     * Set only from onActivityResult; showFinishedPaper dereferences it with !!.
     */
    private var answerSheet: AnswerSheet? = null
    lateinit var recycleAdapter: StatisticsPageAdapter
    private var homeworks: List<Homework> = mutableListOf()

    /**
     * Starts empty and is replaced after each load; renderPaper resolves question ids against it.
     */
    var questionRepo: QuestionIdCollector = QuestionIdCollector()
    var partitions: List<PaperSummary>
    private val mediaLoader = MediaLoader()

    /**
     * partitions starts empty, so until a load fills it the publish button skips the partition
     * dialog.
     */
    init {
        this.partitions = mutableListOf()
    }

    private fun renderPaper(answerSheet: AnswerSheet?) {
        // The adapter is built before the click handler exists, so it gets a lambda that reads
        // listener at click time and picks up the assignment made further down.
        var listener: ((questionId: Long) -> Unit)? = null

        // merge page rule
        val mergeLastPageRule = MergeLastPageRule(true)
        val pages = testPaperInfo.testPaperEntries

        // Pages are merged using question and suite repos rebuilt from the bundle; buildPages then
        // returns the merged result.
        mergeLastPageRule.process(pages, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())
        val buildPages = mergeLastPageRule.buildPages()

        val args = hashMapOf<String, Any?>()
        // With a sheet the list shows the finished style and the answers; without one it shows the
        // pending style.
        if (answerSheet != null) {
            val answers = answerSheet.answerInputs.map { Answer(it) }
            recycleAdapter = StatisticsPageAdapter(buildPages, questionRepo, { listener?.invoke(it) }, TestableStyle.FINISHED, mutableListOf(), answers)
        } else {
            recycleAdapter = StatisticsPageAdapter(buildPages, questionRepo, { listener?.invoke(it) }, TestableStyle.PENDING)
        }

        // empty answer sheet with one input slot per question input
        val record = AnswerSheet()
        val questionEntries = testPaperInfo.testPaperEntries.filter { it.isQuestion }
        questionEntries.forEach {
            // An entry without a questionId looks up -1; if no question matches, the !! below
            // crashes.
            val question = questionRepo.idIndex.getLast(it.questionId ?: -1L)
            record.answerInputs.addAll(question!!.inputs.map { input -> AnswerInput(input) })
        }
        // The real sheet is passed when present, otherwise the blank record, so the page activity
        // always receives one.
        args.put("answerSheet", answerSheet ?: record)

        args.put("interpretation", interpretation)

        // Each click merges the shared args with the bundle and the entry id that the adapter
        // passes in.
        listener = {
            val innerArgs = args.toList() + listOf(
                    "testPaperInfo" to testPaperInfo,
                    "entryId" to it
            )
            startActivity(intentFor<TestPaperPageActivity>(*innerArgs.toTypedArray()))
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter
        // The list scrolls with the outer NestedScrollView, whose position decides whether
        // pull-to-refresh is enabled.
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun showPendingPaper() {
        renderPaper(null)
        headerView.showNotFinished()
    }

    private fun showFinishedPaper() {
        renderPaper(answerSheet)
        headerView.bindAnswerSheetHead(answerSheet!!, courseware.standard)
        footerSection.setVisibility(View.GONE)
    }

    /**
     * A null paper means no partition was chosen; the courseware is wrapped as the only entry sent
     * to the class list.
     */
    private fun openClazzList(paper: PaperSummary? = null) {
        val entry = CoursewareEntry(courseware, paper, schoolbook.id, textbook.id)
        val choseCoursewares = listOf(entry)
        startActivity(intentFor<ClazzListActivity>(
                "choseCoursewares" to choseCoursewares as Serializable,
                "subjectId" to schoolbook.subjectId
        ))
    }

    private fun setupFooter() {
        footerSection.setVisibility(View.VISIBLE)
        footerSection.updatePartitionedInfo(homeworks)
        footerSection.startTestingTextView.setVisibility(View.VISIBLE)
        footerSection.publishButton.setOnClickListener {
            // The dialog uses request code 0; its choice comes back in onActivityResult, matched
            // by resultCode.
            if (partitions.isNotEmpty()) {
                startActivityForResult(intentFor<PublishByPartitionDialog>("partitions" to partitions), 0)
            } else {
                openClazzList()
            }
        }
        footerSection.redoInfoLayout.setOnClickListener {
            startTesting()
        }
    }

    /**
     * The token comes from the loaded bundle, so this can only run after testPaperInfo is
     * assigned.
     */
    private fun requestInterpretation(): Observable<QuestionDetailIndex> {
        val request = TestPaperInterpretationRequest()
        request.setInterpretationPath()
        request.setToken(testPaperInfo.testPaper.token)
        return request(request)
    }

    private fun loadTestPaper() {
        // The fields are assigned before the interpretation request, so they keep the new bundle
        // even if that second request fails.
        requestTestPaperInfo().flatMap {
            testPaperInfo = it
            partitions = testPaperInfo.testPaper.partitions
            questionRepo = testPaperInfo.buildQuestionRepo()
            setSuiteRepo(testPaperInfo.buildSuiteRepo())
            requestInterpretation()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    interpretation = it
                    showPendingPaper()
                    swipeRefreshLayout.isRefreshing = false
                }, {
                    // A failure in either request ends the activity.
                    showErrorAndFinish(it)
                })
    }

    private fun startTesting() {
        showProgressDialog("加载中，请稍后...")
        // doFinally dismisses the progress dialog on both success and error.
        requestAnswerSheet().observeOn(AndroidSchedulers.mainThread())
                .doFinally { dismissDialog() }
                .subscribe({
                    // A result carrying the finished answer sheet is handled in onActivityResult.
                    startActivityForResult(intentFor<TestPaperPageActivity>(
                            "schoolbook" to schoolbook,
                            "testing" to true,
                            "answerSheet3" to it,
                            "testPaperInfo" to testPaperInfo,
                            "ticketCode" to testPaperInfo.testPaper.ticketCode,
                            "testableType" to ScoringMode.ttt.toString(),
                            "previewFragmentClass" to TestPaperPreviewFragment::class.java
                    ), 0)
                }, {
                    showError(it)
                })
    }

    /**
     * Starts an answer sheet for this courseware id and schoolbook on the server.
     */
    fun requestAnswerSheet(): Observable<AnswerSheet> {
        val request = TestPaperAnswerSheetStartRequest()
        request.prepare()
        request.setTestPaper(courseware.id)
        request.setSchoolbookId(schoolbook.id)
        return request(request)
    }

    /**
     * Fetches the paper bundle by the courseware token; loadTestPaper subscribes to it.
     */
    fun requestTestPaperInfo(): Observable<PaperBundle> {
        val request = TestPaperInfoRequest2()
        request.testPaperInfoPath()
        request.setToken(courseware.token)
        return request(request)
    }

    fun setSuiteRepo(suiteRepo: MediaLoader) {
        // The suite repository is not stored.
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // Each value is cast directly, so a missing or wrongly typed entry throws here.
        textbook = bucket.get("textbook") as Textbook
        courseware = bucket.get("courseware") as Courseware2
        schoolbook = bucket.get("schoolbook") as Schoolbook
        homeworks = intent.extras!!.getSerializable("homeworks") as List<Homework>

        setToolbarTitle(courseware.name)
        // The subtitle stays hidden unless the subhead has non-blank text.
        if (!courseware.subhead.isNullOrBlank()) {
            partitionNameText.setVisibility(View.VISIBLE)
            partitionNameText.setText(courseware.subhead)
        }

        headerView.bindCourseware(courseware)
        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this, courseware, schoolbook).show()
        }

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers to after layout, so the spinner is shown and the first load starts once
        // the view is attached.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setupFooter()

        // Refresh is allowed only at the top of the scroll; once scrolled down, the divider
        // appears and swipe is disabled.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.setVisibility(View.VISIBLE)
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.setVisibility(View.GONE)
            }
        })
    }

    /**
     * Both launches use request code 0, so results are told apart by resultCode alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == com.ll100.leaf.ui.student_taught.TestPaperActivity.resultAnswerSheet) {
            answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            showFinishedPaper()
        }

        if (resultCode == PublishByPartitionDialog.requestCode) {
            // as? yields null when the extra is not a PaperSummary, and the class list then opens
            // without a partition.
            val partition = data!!.extras!!.getSerializable("selectPartition") as? PaperSummary
            openClazzList(partition)
        }

        // super runs after both checks, for any result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRefresh() {
        loadTestPaper()
    }
}
