/*
 * Shows one homework test paper to a student and sends them on to answering, revising or extra
 * practice. onSessionReady fills the titles and deadline and then starts onRefresh through
 * reloadWithSpinner. onRefresh loads the homework detail and the courseware together, then loads
 * either the submitted answer sheet with its interpretation or the draft record, and ends in
 * renderPaper or showStartPanel. Answering happens in TestPaperPageActivity, and its result
 * returns through onActivityResult, which either polls for grading or reloads the paper. The
 * lateinit testPaperInfo and testPaper are set only by a successful refresh, so rendering and menu
 * actions depend on one having finished.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.model.ScoringMode
import com.ll100.leaf.request.AnswerSheetRedoRequest
import com.ll100.leaf.request.FetchSubmittedHomeworkAnswerSheetRequest
import com.ll100.leaf.request.HomeworkDraftAnswerSheetRequest
import com.ll100.leaf.request.HomeworkInterpretationRequest
import com.ll100.leaf.request.StartAnswerSheetRequest
import com.ll100.leaf.request.StrengthenExamsRequest
import com.ll100.leaf.request.TestPaperInfoRequest2
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.utils.EventBusHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import viewbinding.bindView

@Version(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned only inside the onRefresh zip. Any read before the first successful refresh throws
     * UninitializedPropertyAccessException.
     */
    lateinit var testPaperInfo: PaperBundle
    lateinit var testPaper: Paper

    /**
     * Null until a draft or submitted sheet is loaded. Many methods below dereference it with !!,
     * so they must not run before a sheet has been loaded.
     */
    var answerSheet: AnswerSheet? = null
    /**
     * Rebuilt from testPaperInfo on each successful refresh. countQuestions falls back to its item
     * count when the homework has no partition.
     */
    var questionRepo = QuestionIdCollector()
    /**
     * Written only by reloadShownInterpretation when the account is subscribed and correct answers
     * may be shown. In any other case it keeps its previous value, which may be null.
     */
    var interpretation: QuestionDetailIndex? = null
    /**
     * Holds the dialog most recently opened from the header's detail link. Each click replaces it.
     */
    var detailDialog: HomeworkDetailDialog? = null

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)
    val startSection: HomeworkStartSection by bindView(R.id.start_layout)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    /**
     * onActivityResult compares against these codes. answerResultCode carries a returned answer
     * sheet in the extras, and refreshResultCode only triggers a reload.
     */
    companion object {
        val answerResultCode = 2
        val refreshResultCode = 10
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle(homework3.coursewareName)

        val subhead = homework3.coursewareSubhead
        val partName = homework3.partitionName

        // For example, subhead "Unit 1" with no partition gives "Unit 1", and both values present
        // give "Unit 1 - Part A". When both are null or blank, the line is hidden.
        if (partName.isNullOrBlank() && subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.GONE
        } else {
            partitionNameText.text = listOfNotNull(subhead, partName).joinToString(" - ")
            partitionNameText.visibility = View.VISIBLE
        }

        // The deadline is shown at once from session data and shown again after each refresh.
        headerView.showDeadline(workathon3)

        // Registration here pairs with the unregister call in onDestroy. onEventMainThread
        // receives answer sheets only while the subscriber is registered.
        EventBusHelper.registerSubscriber(this)

        val workathonerId = intent.getLongExtra("workathonerId", 0L)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The first load runs with the spinner shown. The listener is attached afterwards, so a
        // manual pull-to-refresh reuses the same onRefresh.
        reloadWithSpinner()
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        // zip waits for both requests and stores their results in fields. It then emits a
        // placeholder so the next step can branch. A failure in either request skips everything
        // and goes to showError, and the spinner is cleared on either outcome.
        Observable.zip(
            requestHomeworkDetail(),
            requestCourseware(),
            BiFunction { homeworkPaperBox, testPaperInfo ->
                this.testPaperInfo = testPaperInfo
                this.testPaper = testPaperInfo.testPaper
                this.homeworkPaper3 = homeworkPaperBox.homeworkPaper
                "OK"
            }
        )
            .flatMap {
                // Finished homework needs the submitted sheet and, when allowed, its
                // interpretation. Unfinished homework needs only the draft record, which may hold
                // no sheet.
                if (helper.isFinished) {
                    requestAnswerSheet()
                        .flatMap { answerSheet ->
                            this.answerSheet = answerSheet
                            reloadShownInterpretation()
                        }
                } else {
                    requestAnswerSheetRecord().map {
                        // When the record has no sheet, answerSheet keeps whatever it held before.
                        if (it.answerSheet != null) {
                            this.answerSheet = it.answerSheet
                            Unit
                        } else {
                            Observable.just("OK")
                        }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({
                // Runs on the main thread once all requests have succeeded.
                headerView.showDeadline(workathon3)
                questionRepo = testPaperInfo.buildQuestionRepo()
                // The listener is replaced on every refresh, so the dialog is built from the
                // latest homeworkPaper3 and testPaper.
                headerView.detailShowTextView.setOnClickListener {
                    val popupDetailDialog = HomeworkDetailDialog(this, workathon3, homework3,
                            homeworkPaper3, testPaper, testPaper.code)
                    detailDialog = popupDetailDialog
                    popupDetailDialog.show()
                }

                // The same flag that chose which sheet to fetch also chooses the view. A finished
                // paper renders results, and an unfinished one shows the start panel.
                if (helper.isFinished) {
                    renderPaper()
                } else {
                    showStartPanel()
                }
            }, { error ->
                showError(error)
            })
    }

    /**
     * Launches with request code 0. onActivityResult branches only on the result code, so the
     * request code is never checked.
     */
    private fun startAnswerActivity(answerSheet: AnswerSheet) {
        mixpanel.trackWithProps("学生开始作业练习", testPaper)
        // Each pair becomes an extra of the same key in the answering screen's intent. The extras
        // include the answer sheet just created or the existing draft.
        val pairs = listOf(
                "homework3" to homework3,
                "homeworkId" to homework3.id,
                "schoolbook" to homework3.schoolbook,
                "answerSheet3" to answerSheet,
                "workathon3" to workathon3,
                "testing" to true,
                "ticketCode" to testPaper.ticketCode,
                "testPaperPartitionId" to homework3.testPaperPartitionId,
                "testPaperInfo" to testPaperInfo,
                "testableType" to ScoringMode.swt.toString(),
                "previewFragmentClass" to TestablePreviewFragment::class.java
        )
        startActivityForResult<TestPaperPageActivity>(
                0,
                *pairs.toTypedArray()
        )
    }

    /**
     * Requires answerSheet to be non-null, because it is dereferenced with !! below. When the
     * stage is "exam", homeworkPaper3 must also be non-null.
     */
    private fun renderPaper() {
        startSection.visibility = View.GONE

        // In the "exam" stage, while the paper is unconfirmed, only the status text is shown. The
        // result block and the revision panel stay hidden.
        if (workathon3.stage == "exam" && !homeworkPaper3!!.isConfirmed) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.resultLinearLayout.visibility = View.GONE
            revisionView.visibility = View.GONE
        } else {
            headerView.fillResult(answerSheet!!, testPaper)

            val revisionItems = answerSheet!!.revisionItems
            // Only pending items decide whether the panel appears, and only those are handed to
            // the revising screen. The progress view receives the full list.
            val pendingRevisionItems = revisionItems.filter { it.state == RevisionStatus.pending }
            if (pendingRevisionItems.isNotEmpty()) {
                revisionView.visibility = View.VISIBLE
                revisionView.showRevisionProgress(revisionItems)
                revisionView.startReviseTextView.setOnClickListener {
                    // The revising screen opens only for subscribed accounts. Otherwise a
                    // ParentReminderDialog is shown.
                    if (!account.subscribed(testPaper.ticketCode)) {
                        ParentReminderDialog(this, currentUser, account, testPaper.ticketCode).show()
                    } else {
                        // The pending list is cast to Serializable so it can be stored as an
                        // intent extra.
                        val pairs = listOf(
                            "testing" to true,
                            "homework" to homework3,
                            "testPaperInfo" to testPaperInfo,
                            "homeworkPaper" to homeworkPaper3,
                            "answerSheet" to answerSheet,
                            "revisionItems" to pendingRevisionItems as Serializable
                        )
                        startActivity<TestPaperRevisingActivity>(
                            *pairs.toTypedArray()
                        )
                    }
                }
            } else {
                revisionView.visibility = View.GONE
            }
        }

        headerView.showFinishedAndSpentTime(homeworkPaper3)
        showPaperFragment()

        // The status view is hidden once the sheet is processed. pollGradingResult is what makes
        // it visible again.
        if (answerSheet!!.isProcessed) {
            stateView.visibility = View.GONE
        }

        startSection.startButton.visibility = View.GONE
        // The menu action is added only when at least one answer input is collected. A null sheet
        // or null inputs count as none.
        if (answerSheet?.answerInputs?.filter { it.collected }?.isNotEmpty() == true) {
            setMenuAction("强化", View.OnClickListener { showAddPopup() })
        }
    }

    /**
     * Used for unfinished homework, where answerSheet may be null or a draft.
     */
    private fun showStartPanel() {
        headerView.showFinishedAndSpentTime(null)
        startSection.visibility = View.VISIBLE
        startSection.startButton.isEnabled = true
        startSection.showHomeworkEstimate(testPaper, homework3)
        // No sheet, or a sheet already submitted, leads to starting a new one. An unsubmitted
        // draft leads to the continue dialog instead.
        if (answerSheet == null || answerSheet!!.submittedAt != null) {
            startSection.remindInfoTextView.text = "请点击开始作业"
            startSection.startButton.text = "开始答题"
            startSection.startButton.setOnClickListener { startAnsweringFlow() }
        } else {
            startSection.remindInfoTextView.text = "请点击继续作业"
            startSection.startButton.text = "继续答题"
            startSection.startButton.setOnClickListener { showContinueDialog() }
        }

        showPaperFragment()
    }

    /**
     * Creates a new answer sheet for homework3. It is used both for a first start and for
     * restarting over a draft.
     */
    private fun requestNewAnswerSheet(): Observable<AnswerSheet> {
        return request(StartAnswerSheetRequest().apply {
            useStartPath()
            setHomework(homework3.id)
        })
    }

    /**
     * Returns a record whose answerSheet may be null when no draft exists.
     */
    private fun requestAnswerSheetRecord(): Observable<AnswerSheetItem> {
        return request(HomeworkDraftAnswerSheetRequest().apply {
            setPath()
            setHomework(homework3.id)
        })

    }

    /**
     * Fetches the submitted sheet. Both the refresh of finished homework and pollGradingResult use
     * it.
     */
    private fun requestAnswerSheet(): Observable<AnswerSheet> {
        return request(FetchSubmittedHomeworkAnswerSheetRequest().apply {
            useSubmittedPath()
            setHomework(homework3.id)
        })
    }

    /**
     * Loads the paper bundle using the homework's courseware token.
     */
    private fun requestCourseware(): Observable<PaperBundle> {
        return request(TestPaperInfoRequest2().apply {
            testPaperInfoPath()
            setToken(homework3.coursewareToken)
        })
    }

    /**
     * Requires a loaded answerSheet, since its id is read with !!.
     */
    fun requestInterpretation(): Observable<QuestionDetailIndex> {
        return request(HomeworkInterpretationRequest().apply {
            setEndpoint()
            setHomeworkId(homework3.id)
            setAnswerSheetId(answerSheet!!.id)
        })
    }

    /**
     * Returns Observable<*> so that both branches fit one type. The placeholder emission lets an
     * enclosing flatMap continue when the interpretation is skipped.
     */
    private fun reloadShownInterpretation(): Observable<*> {
        return if (account.subscribed(testPaper.ticketCode) && homework3.allowDisplayCorrect) {
            requestInterpretation().map { interpretation = it }
        } else {
            Observable.just("OK")
        }
    }

    private fun showAddPopup() {
        val popup = PopupWindow(this)
        popup.contentView = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isFocusable = true
        popup.isTouchable = true
        popup.isOutsideTouchable = true

        // Dims the window to 0.9 alpha while the popup is open. The dismiss listener restores 1.0,
        // so every path that closes the popup undoes the dimming.
        val lp = window.attributes
        lp.alpha = 0.9f
        window.attributes = lp

        popup.setOnDismissListener {
            val lpRestore = window.attributes
            lpRestore.alpha = 1.0f
            window.attributes = lpRestore
        }

        // Anchors the popup below menuButton, shifted 150 pixels left.
        popup.showAsDropDown(this.menuButton, -150, 0)

        // Both views must exist in R.layout.pop_add, or !! throws.
        val repeatWrong = popup.contentView.findViewById<TextView>(R.id.popup_window_repeat)!!
        val strengthenPaper = popup.contentView.findViewById<TextView>(R.id.popup_window_strength)!!

        // Both actions share the subscription gate. Without a subscription, the popup stays open
        // and the reminder dialog is shown.
        val ticketCode = testPaper.ticketCode
        repeatWrong.setOnClickListener {
            if (!account.subscribed(ticketCode)) {
                ParentReminderDialog(this, currentUser, account, ticketCode).show()
            } else {
                popup.dismiss()
                startRetakeExam()
            }
        }

        strengthenPaper.setOnClickListener {
            if (!account.subscribed(ticketCode)) {
                ParentReminderDialog(this, currentUser, account, ticketCode).show()
            } else {
                popup.dismiss()
                startReviewExam()
            }
        }
    }

    /**
     * The button is disabled to prevent starting twice. doOnTerminate enables it again after
     * success or failure.
     */
    private fun startAnsweringFlow() {
        startSection.startButton.isEnabled = false
        showProgressDialog("加载中，请稍后....")
        requestNewAnswerSheet()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { startSection.startButton.isEnabled = true }
            .subscribe({ answerSheet ->
                dismissDialog()
                startAnswerActivity(answerSheet)
            }, { error ->
                dismissDialog()
                showError(error)
            })
    }

    /**
     * Example: inputs for q1 are both filled, and q2 has one unfilled input, so
     * completeQuestionCount is 1. Questions with no inputs at all are not counted as complete, but
     * they still count toward the total.
     */
    private fun showContinueDialog() {
        val sumInputs = answerSheet!!.answerInputs
        val answeredInputs = sumInputs.groupBy { it.questionId }
        val completeQuestionCount = answeredInputs.values.count { group -> group.all { it.state != AnswerState.unfilled } }

        val totalQuestionCount = countQuestions()

        showBuilderDialog(AlertDialog.Builder(this).apply {
            setCancelable(false)
            setTitle("是否继续答题")
            setMessage("您已完成 $completeQuestionCount / $totalQuestionCount 答题")
            setNegativeButton("取消") { _, _ -> }
            setPositiveButton("继续答题") { _, _ ->
                startAnswerActivity(answerSheet!!)
            }
            // Restarting goes through a second confirmation, because it discards the draft.
            setNeutralButton("重新开始") { _, _ ->
                confirmReanswer()
            }
        })
    }

    /**
     * On confirmation, a brand-new sheet is created through startAnsweringFlow.
     */
    fun confirmReanswer() {
        showBuilderDialog(AlertDialog.Builder(this).apply {
            setCancelable(false)
            setTitle("是否重新答题")
            setMessage("您将失去当前草稿")
            setNegativeButton("取消") { _, _ -> }
            setPositiveButton("确定") { _, _ ->
                startAnsweringFlow()
            }
        })
    }

    /**
     * Setting isRefreshing from code does not call the refresh listener, so onRefresh is invoked
     * directly. Posting the work to the layout's queue lets the spinner appear on a laid-out view.
     */
    fun reloadWithSpinner() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Builds a new fragment on every call and replaces the current one in the container.
     */
    private fun showPaperFragment() {
        val fragment = TestPaperDetailFragment.newInstance(answerSheet, homework3, workathon3, homeworkPaper3, testPaperInfo)
        val overrideParameters = hashMapOf<String, Any?>()
        // A submitted sheet sends the question screen the sheet, interpretation and paper.
        // Otherwise it receives only the testing flag.
        if (answerSheet != null && answerSheet!!.submittedAt != null) {
            overrideParameters["answerSheet"] = answerSheet
            overrideParameters["interpretation"] = interpretation
            overrideParameters["homeworkPaper"] = homeworkPaper3
        } else {
            overrideParameters["testing"] = true
        }
        overrideParameters["homework3"] = homework3
        // The override map is filled when showPaperFragment runs. ticketCode, testPaperInfo and
        // the partition id are read at tap time.
        fragment.onQuestionSelected = { entryId ->
            val pairs = overrideParameters.toList() + listOf(
                "ticketCode" to testPaper.ticketCode,
                "testPaperInfo" to testPaperInfo,
                "testPaperPartitionId" to homework3.testPaperPartitionId,
                "entryId" to entryId
            )
            startActivity<TestPaperPageActivity>(
                *pairs.toTypedArray()
            )
        }

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container_layout, fragment)
        }.commit()
    }

    /**
     * Retaking wrong questions is refused until allowDisplayCorrect is true.
     */
    fun startRetakeExam() {
        if (!homework3.allowDisplayCorrect) {
            showMessage("老师尚未批改作业, 无法重做错题")
            return
        }

        showProgressDialog("正在创建新试卷...")
        // Needs a loaded answerSheet, since its id is read with !!.
        request(AnswerSheetRedoRequest().apply {
            prepare()
            setAnswerSheetId(answerSheet!!.id)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ exam ->
                val pairs = listOf(
                    "exam" to exam,
                    "testing" to true,
                    "subjectCode" to homework3.schoolbook.subjectCode,
                    "previewFragmentClass" to ExamSubmitFragment::class.java
                )
                // Pairs whose value is null are skipped, so bundleOf only ever receives non-null
                // values.
                val bundle = Bundle()
                for (param in pairs) {
                    if (param.second == null) continue
                    bundle.putAll(bundleOf(param.first to param.second!!))
                }

                // This flag plus the slide-in animation make the exam screen enter from the
                // bottom.
                bundle.putBoolean("intentInBottomOutBottom", true)
                startActivity(Intent(this, ExamPageActivity::class.java).putExtras(bundle))
                overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                dismissDialog()
            }) { error ->
                showError(error)
            }
    }

    /**
     * Works like startRetakeExam, except that it has no allowDisplayCorrect check.
     */
    fun startReviewExam() {
        showProgressDialog("正在创建新试卷...")
        request(StrengthenExamsRequest().apply {
            prepare()
            setAnswerSheetId(answerSheet!!.id)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ exam: ExamSet? ->
                val pairs = listOf(
                    "exam" to exam,
                    "testing" to true,
                    "subjectCode" to homework3.schoolbook.subjectCode,
                    "previewFragmentClass" to ExamSubmitFragment::class.java
                )
                val bundle = Bundle()
                for (param in pairs) {
                    if (param.second == null) continue
                    bundle.putAll(bundleOf(param.first to param.second!!))
                }

                bundle.putBoolean("intentInBottomOutBottom", true)
                startActivity(Intent(this, ExamPageActivity::class.java).putExtras(bundle))
                overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                dismissDialog()
            }, { error ->
                showError(error)
            })
    }

    fun reloadAfterSubmit() {
        showProgressDialog("处理中，请稍后....")
        // Refreshes homeworkPaper3 and, when allowed, the interpretation. The answerSheet set by
        // onActivityResult is left as it is.
        requestHomeworkDetail()
            .flatMap { homeworkPaperBox ->
                homeworkPaper3 = homeworkPaperBox.homeworkPaper
                reloadShownInterpretation()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
                // The finished paper is posted before rendering, so the homework list reloads with
                // the submitted state.
                helper.postFinishedStudentWorkout()

                // Mirrors the check in renderPaper. An unconfirmed paper in the "exam" stage only
                // re-renders, without the finished dialog.
                if (workathon3.stage == "exam" && !homeworkPaper3!!.isConfirmed) {
                    renderPaper()
                } else {
                    val testPaperFinishedDialog = TestPaperFinishedDialog(this)

                    // The dialog's callback closes this screen and posts a StudentWorkoutMarker on
                    // the default bus.
                    testPaperFinishedDialog.bind(homework3, testPaperInfo.testPaper, answerSheet!!, account) {
                        finish()
                        EventBus.getDefault().post(StudentWorkoutMarker())
                    }

                    // renderPaper runs right after bind, without waiting for the dialog callback.
                    renderPaper()
                }
            }, { error ->
                dismissDialog()
                showError(error)
            })
    }

    /**
     * Example: with partition id 7, the result is the questionsCount of partition 7. With no
     * partition, the result is the number of items in questionRepo.
     */
    fun countQuestions(): Int {
        val partitionId = homework3.testPaperPartitionId
        if (partitionId != null) {
            // first throws NoSuchElementException if no partition has a matching id.
            val testPaperPartition = testPaperInfo.testPaper.partitions.first { it.id == partitionId }
            return testPaperPartition.questionsCount
        } else {
            return questionRepo.items.size
        }
    }

    /**
     * Shows the status view, then waits 5000 ms before fetching the graded sheet once.
     */
    fun pollGradingResult() {
        stateView.visibility = View.VISIBLE
        showProgressDialog("正在批改试卷, 请稍后")

        Handler().postDelayed({
            // This chain has no observeOn, so the callbacks run on whatever thread request
            // delivers on.
            requestAnswerSheet()
                .flatMap { answerSheet ->
                    this.answerSheet = answerSheet
                    reloadShownInterpretation()
                }
                .subscribe({
                    dismissDialog()

                    // Makes one attempt only. If the sheet is still processing, the user is told
                    // to pull to refresh; otherwise a full reload renders the results.
                    if (answerSheet!!.isProcessing) {
                        showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                    } else {
                        reloadWithSpinner()
                    }
                }, { error ->
                    showError(error)
                })
        }, 5000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == answerResultCode) {
            // Expects the extras to hold a serialized sheet under "answerSheet". Missing data or
            // extras throw on !!.
            answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
            // A sheet still being graded goes to polling. Any other sheet goes straight to the
            // post-submit reload.
            if (answerSheet!!.isProcessing) {
                pollGradingResult()
            } else {
                reloadAfterSubmit()
            }
        }

        // This result skips the sheet handling and only reloads.
        if (resultCode == refreshResultCode) {
            reloadWithSpinner()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Balances the registration made in onSessionReady.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(answerSheet: AnswerSheet) {
        this.answerSheet = answerSheet
        renderPaper()
    }
}
