/*
 * Shows one self-study test paper to a student, loads the paper and the student's latest or chosen
 * answer sheet, and offers either a start/continue section or a finished section above a per-page
 * list. onSessionReady reads the courseware and schoolbook and then calls refreshData, which posts
 * onRefresh. onRefresh zips the network requests and fills testPaperInfo, testPaper3, answerSheet,
 * questionRepo and suiteRepo. It then optionally fetches the interpretation, and on the main
 * thread calls showCompleted or showStartSection, each of which rebuilds the list and reapplies
 * the VIP gate. Child activities report back through onActivityResult using the companion result
 * codes, and account changes arriving through EventBus re-run updateVipState.
 */
package com.ll100.leaf.ui.student_taught

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.Answer
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.MergeLastPageRule
import com.ll100.leaf.ui.common.testable.PageBuilder
import com.ll100.leaf.ui.common.testable.StatisticsPageAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPreviewActivity
import com.ll100.leaf.ui.common.testable.TestableStyle
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.request.AnswerSheetStartRequest
import com.ll100.leaf.request.StudentInterpretationRequest
import com.ll100.leaf.request.SubmittedAnswerSheetRequest
import com.ll100.leaf.request.TestPaperAnswerSheetDraftRequest
import com.ll100.leaf.request.TestPaperAnswerSheetShowRequest
import com.ll100.leaf.request.TestPaperInfoRequest2
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.SubmissionResult as AnswerSheetHead
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoringMode
import com.ll100.leaf.model.User
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.util.HashMap
import viewbinding.bindView

/**
 * Implements OnRefreshListener so that a pull on swipeRefreshLayout calls onRefresh, the same path
 * used for the first load.
 */
@app.metadata.Version(R.layout.activity_study_test_paper)
class TestPaperActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)
  val stateView: AnswerSheetStatusView by bindView(R.id.study_test_paper_state)
  val vipWarningView: VipWarningView by bindView(R.id.study_test_paper_vip_warning)
  val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
  val startSection: HomeworkStartSection by bindView(R.id.start_layout)
  val redoSection: TestableRedoSection by bindView(R.id.redo_section)
  val partitionNameText: TextView by bindView(R.id.secondary_title)
  val recyclerView: RecyclerView by bindView(R.id.recycler)
  val dividerView: View by bindView(R.id.divider_view)
  val scrollView: NestedScrollView by bindView(R.id.scroll_view)

  /**
   * courseware, schoolbook3 and account are set in onSessionReady. testPaper3 and testPaperInfo
   * are only set inside onRefresh's zip, so reading them before the first refresh succeeds throws.
   */
  lateinit var courseware: Courseware2
  lateinit var schoolbook3: Schoolbook
  lateinit var account: User
  lateinit var testPaper3: Paper
  lateinit var testPaperInfo: PaperBundle
  /**
   * Stays null until a sheet is picked in AnswerSheetListActivity. Once set, onRefresh loads that
   * exact sheet instead of choosing between the latest draft and submitted sheets.
   */
  private var answerSheetHeadId: Long? = null
  var answerSheet: AnswerSheet? = null
  lateinit var recycleAdapter: StatisticsPageAdapter

  /**
   * The dialog cannot be dismissed by tapping outside. Cancel does nothing, and confirm asks the
   * server for a fresh sheet, abandoning the draft.
   */
  fun confirmRestart(){
    val dialogBuilder = AlertDialog.Builder(this)
    dialogBuilder.setCancelable(false)
    dialogBuilder.setTitle("是否重新答题")
    dialogBuilder.setMessage("您将失去当前草稿")
    dialogBuilder.setNegativeButton("取消") { _, _ ->
    }
    dialogBuilder.setPositiveButton("确定") { _, _ ->
      startNewPractice()
    }
    showBuilderDialog(dialogBuilder)
  }

  /**
   * Both start empty and are replaced in onRefresh with repos built from testPaperInfo, so
   * bindRecycler must run after a refresh.
   */
  var questionRepo = QuestionIdCollector()
  var suiteRepo = MediaLoader()

  /**
   * Rebuilds the adapter on every call. A non-null sheet gives the FINISHED style with its
   * answers, and null gives the PENDING style.
   */
  private fun bindRecycler(answerSheet: AnswerSheet?) {
    // The adapter needs its click callback before the handler below exists. dispatchClick forwards
    // through this variable, and its safe call drops any click made before the assignment.
    var onClickChosen: ((Long) -> Unit)? = null

    // process must run before buildPages, because the pages are built from the entries and repos
    // it was fed.
    val pageRule = MergeLastPageRule(true)
    pageRule.process(testPaperInfo.testPaperEntries, questionRepo, suiteRepo)
    val pages = pageRule.buildPages()

    val dispatchClick: (Long) -> Unit = { entryId: Long ->
      onClickChosen?.invoke(entryId)
    }

    val previewFragmentProps = HashMap<String, Any?>()
    // The props map is captured once, so the interpretation passed to the page activity is
    // whatever was loaded at binding time. It may still be null.
    if (answerSheet != null) {
      previewFragmentProps["answerSheet"] = answerSheet
      previewFragmentProps["interpretation"] = interpretation

      recycleAdapter = StatisticsPageAdapter(
        pages, questionRepo, dispatchClick, TestableStyle.FINISHED, arrayListOf(),
        answerSheet.answerInputs.map {
          Answer(it)
        }
      )
    } else {
      // The page activity gets "testing" = true instead of a sheet and interpretation.
      recycleAdapter = StatisticsPageAdapter(pages, questionRepo, dispatchClick, TestableStyle.PENDING)
      previewFragmentProps["testing"] = true
    }

    // The subscription is checked at click time. Unsubscribed users get ParentReminderDialog
    // instead of the page view.
    onClickChosen = { entryId: Long ->
      val vipSubscribed = account.subscribed(courseware.ticketCode)
      if (!vipSubscribed) {
        val dialog = ParentReminderDialog(this, currentUser, account, courseware.ticketCode)
        dialog.show()
      } else {
        // Turning the map into an array of pairs lets its entries be spread into Anko's vararg
        // extras alongside the fixed ones.
        startActivity<TestPaperPageActivity>(*previewFragmentProps.toList().toTypedArray(), "entryId" to entryId, "ticketCode" to courseware.ticketCode, "testPaperInfo" to testPaperInfo)
      }
    }

    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = recycleAdapter
    recyclerView.isNestedScrollingEnabled = false
  }

  /**
   * Requires answerSheet to be non-null. It is called when the sheet has submittedAt set, or after
   * a sheet comes back from a child activity.
   */
  private fun showCompleted() {
    bindRecycler(answerSheet)

    headerView.bindAnswerSheetHead(answerSheet!!, courseware.standard)

    updateVipState()

    redoSection.visibility = View.VISIBLE
    startSection.visibility = View.GONE

    com.jakewharton.rxbinding2.view.RxView.clicks(redoSection.redoButton).subscribe {
      confirmContinue()
    }
    redoSection.redoInfoTextView.text = "您已完成该作业"
    // Opens the history list with resultAnswerSheetHead as request code. A picked head returns
    // through onActivityResult and triggers a targeted refresh.
    redoSection.redoInfoLayout.setOnClickListener {
      startActivityForResult<AnswerSheetListActivity>(resultAnswerSheetHead, "testPaper" to testPaper3, "schoolbook" to schoolbook3)
    }
    // When the sheet is not processed, stateView keeps whatever visibility it already had, for
    // example VISIBLE set by reloadAfterSubmitCheck.
    if (answerSheet!!.isProcessed) {
      stateView.visibility = View.GONE
    }
  }

  /**
   * Used when there is no sheet or the sheet is an unsubmitted draft.
   */
  private fun showStartSection() {
    bindRecycler(null)
    headerView.showUnfinishedTimes()

    updateVipState()

    redoSection.visibility = View.GONE
    startSection.visibility = View.VISIBLE


    // A draft (sheet without submittedAt) switches the texts to "continue" and makes the info row
    // open the history list. Otherwise the courseware time estimate is shown.
    if (answerSheet != null && answerSheet!!.submittedAt == null) {
      startSection.remindInfoTextView.text = "请点击继续完成作业"
      startSection.startButton.text = "继续完成"
      startSection.estimateTimeTextView.text = "查看历史成绩"
      startSection.infoSection.setOnClickListener {
        startActivityForResult<AnswerSheetListActivity>(resultAnswerSheetHead, "testPaper" to testPaper3, "schoolbook" to schoolbook3)
      }
    } else {
      startSection.showCoursewareEstimate(courseware)
      startSection.remindInfoTextView.text = "请点击开始作业"
      startSection.startButton.text = "开始答题"
    }

    com.jakewharton.rxbinding2.view.RxView.clicks(startSection.startButton).subscribe {
      confirmContinue()
    }
  }

  /**
   * Posting defers the spinner and the load until the swipe layout's message queue runs. onRefresh
   * is called directly because setting isRefreshing does not fire the listener.
   */
  private fun refreshData() {
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      this@TestPaperActivity.onRefresh()
    }
  }


  /**
   * Both action buttons are enabled only when the account is subscribed to the courseware's ticket
   * code. Otherwise they are disabled and the warning view is shown.
   */
  private fun updateVipState() {
    val ticketCode = courseware.ticketCode
    val vipSubscribed = account.subscribed(ticketCode)
    if (vipSubscribed) {
      vipWarningView.visibility = View.GONE
      startSection.startButton.isEnabled = true
      redoSection.redoButton.isEnabled = true
    } else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.showUnavailableWarning(account, currentUser, ticketCode, this)
      startSection.startButton.isEnabled = false
      redoSection.redoButton.isEnabled = false
    }
  }

  /**
   * Only a draft leads to the three-way dialog. A missing or submitted sheet goes straight to a
   * new practice.
   */
  private fun confirmContinue() {
    if (answerSheet != null && answerSheet!!.submittedAt == null) {
      // A question counts as filled only when every one of its inputs is not unfilled. For
      // example, inputs q1 filled, q1 unfilled and q2 filled give 1 filled question.
      val filledCount = answerSheet!!.answerInputs.groupBy { it.questionId }.count {
        it.value.all {
          it.state != AnswerState.unfilled
        }
      }
      // The total comes from questionRepo, so it reflects the paper loaded in the last refresh,
      // not the sheet's inputs.
      val totalCount = questionRepo.items.size

      val dialogBuilder = AlertDialog.Builder(this)
      dialogBuilder.setCancelable(false)
      dialogBuilder.setTitle("是否继续答题")
      dialogBuilder.setMessage("您已完成 $filledCount / $totalCount 答题")
      dialogBuilder.setNegativeButton("取消") { _, _ ->
      }
      dialogBuilder.setPositiveButton("继续答题") { _, _ ->
        startPractice(answerSheet!!)
      }
      // Restart goes through a second confirmation before the draft is replaced.
      dialogBuilder.setNeutralButton("重新开始") { _, _ ->
        confirmRestart()
      }
      showBuilderDialog(dialogBuilder)
    } else {
      startNewPractice()
    }
  }


  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    courseware = bucket.get<Courseware2>("courseware")
    schoolbook3 = bucket.get<Schoolbook>("schoolbook")
    account = requireStudent()

    setToolbarTitle(courseware!!.name)
    if (!courseware!!.subhead.isNullOrBlank()) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = courseware!!.subhead
    }

    headerView.bindCourseware(courseware)

    headerView.detailTextView.setOnClickListener {
      TestableDetailDialog(this, courseware, schoolbook3).show()
    }

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    // The initial load is posted before the listener is attached. That is enough here, because the
    // posted runnable calls onRefresh itself.
    refreshData()
    swipeRefreshLayout.setOnRefreshListener(this)

    timber.log.Timber.d("Courseware: %s", courseware.id)

    // Applies the gate with the account known now. It runs again after each refresh and after each
    // User event.
    updateVipState()

    // Pull-to-refresh is allowed only at scrollY 0, so scrolling back up does not trigger a
    // reload. The divider appears whenever the content is scrolled.
    scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      } else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    })
  }

  /**
   * Needs answerSheetHeadId to be non-null, and onRefresh only calls it in that case.
   */
  fun requestAnswerSheet(): Observable<AnswerSheet> {
    val answerSheetShowRequest = TestPaperAnswerSheetShowRequest()
    answerSheetShowRequest.prepare()
    answerSheetShowRequest.setTestPaper(courseware!!.id)
    answerSheetShowRequest.setAnswerSheet(answerSheetHeadId!!)

    return this.request(answerSheetShowRequest)
  }

  fun requestPractice(): Observable<AnswerSheet> {
    val answerSheetStartRequest = AnswerSheetStartRequest()
    answerSheetStartRequest.setStartPath()
    answerSheetStartRequest.setTestPaper(courseware!!.id)
    answerSheetStartRequest.setSchoolbookId(schoolbook3!!.id)

    return this.request(answerSheetStartRequest)
  }

  fun requestDraftAnswerSheets(): Observable<AnswerSheetItem> {
    val request = TestPaperAnswerSheetDraftRequest()
    request.prepare()
    request.setTestPaper(courseware!!.id)
    return this.request(request)
  }

  fun requestSubmittedAnswerSheets(): Observable<AnswerSheetItem> {
    val request = SubmittedAnswerSheetRequest()
    request.setPath()
    request.setTestPaper(courseware!!.id)
    return this.request(request)
  }

  /**
   * Needs answerSheet to be set, because the sheet id is part of the request.
   */
  fun requestInterpretation(): Observable<QuestionDetailIndex> {
    val request = StudentInterpretationRequest()
    request.setInterpretationPath()
    request.setTestPaperId(courseware.id)
    request.setAnswerSheetId(answerSheet!!.id)
    return this.request(request)
  }

  override fun onRefresh() {
    showProgressDialog("加载中, 请稍后....")

    // zip emits once, after every inner request has emitted. The combiner stores all shared state
    // as side effects and returns a placeholder value.
    val refreshTestPaper = if (answerSheetHeadId != null) {
      Observable.zip(
        requestTestPaperInfo(),
        requestAnswerSheet(),
        BiFunction<PaperBundle, AnswerSheet, Any> { testPaperInfo: PaperBundle, answerSheet: AnswerSheet ->
          this.testPaperInfo = testPaperInfo
          this.testPaper3 = testPaperInfo.testPaper
          this.answerSheet = answerSheet

          this.questionRepo = testPaperInfo.buildQuestionRepo()
          this.suiteRepo = testPaperInfo.buildSuiteRepo()

          "OK"
        })
    } else {
      Observable.zip(
        requestTestPaperInfo(),
        requestSubmittedAnswerSheets(),
        requestDraftAnswerSheets(),
        Function3<PaperBundle, AnswerSheetItem, AnswerSheetItem, Any> { testPaperInfo: PaperBundle, answerSheetSubmittedItems: AnswerSheetItem, answerSheetDraftItems: AnswerSheetItem ->
          this.testPaperInfo = testPaperInfo
          this.testPaper3 = testPaperInfo.testPaper

          // When both exist, the newer of draft and submitted sheet wins
          val answerSheet: AnswerSheet?
          if (answerSheetDraftItems.answerSheet == null || answerSheetSubmittedItems.answerSheet == null) {
            answerSheet = if (answerSheetDraftItems.answerSheet != null) answerSheetDraftItems.answerSheet else answerSheetSubmittedItems.answerSheet
          } else {
            answerSheet = if (answerSheetDraftItems.answerSheet!!.createdAt >= answerSheetSubmittedItems.answerSheet!!.createdAt) answerSheetDraftItems.answerSheet else answerSheetSubmittedItems.answerSheet
          }
          this.answerSheet = answerSheet

          this.questionRepo = testPaperInfo.buildQuestionRepo()
          this.suiteRepo = testPaperInfo.buildSuiteRepo()

          "OK"
        })
    }

      refreshTestPaper
        .flatMap {
          // The interpretation is fetched only for an existing sheet and a subscribed account.
          // just(1) keeps the chain emitting a value, so subscribe still runs.
          if (answerSheet == null || !account.subscribed(testPaper3.ticketCode)) {
            Observable.just(1)
          } else {
            requestInterpretation().map { interpretation = it }
          }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          dismissDialog()
          swipeRefreshLayout.isRefreshing = false
        }
      .subscribe({
        // submittedAt alone decides the layout, so a draft shows the start section with "continue"
        // texts.
        if (answerSheet != null && answerSheet!!.submittedAt != null) {
          showCompleted()
        } else {
          showStartSection()
        }
      }, {
        showError(it)
      })
  }

  /**
   * Set by requestInterpretation's map, cleared when a sheet comes back in onActivityResult, and
   * read by bindRecycler.
   */
  var interpretation: QuestionDetailIndex? = null

  /**
   * Receives User events posted on EventBus while registered between onCreate and onDestroy, and
   * reapplies the VIP gate for the new account.
   */
  @Subscribe
  fun onEventMainThread(account: User) {
    this.account = account
    updateVipState()
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    EventBus.getDefault().register(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  /**
   * Dispatches on resultCode, not requestCode, so any child activity returning one of these codes
   * triggers the matching branch.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == resultAnswerSheet) {
      answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
      // Because interpretation was just cleared, the next condition depends only on the
      // subscription.
      interpretation = null

      var subscribeManager: Observable<*>
      if (interpretation == null && account.subscribed(testPaper3.ticketCode)) {
        subscribeManager = requestInterpretation().map { interpretation = it }
      } else {
        subscribeManager = Observable.just(1)
      }
      subscribeManager
          .observeOn(AndroidSchedulers.mainThread()).map { reloadAfterSubmitCheck() }.subscribe({
            showCompleted()
          }, { showError(it) })

    }
    if(resultCode == resultAnswerSheetHead){
      val answerSheetHead = data!!.extras!!.getSerializable("answerSheetHead") as AnswerSheetHead
      // Storing the id makes the following refresh load this sheet through requestAnswerSheet.
      answerSheetHeadId = answerSheetHead.id
      headerView.bindAnswerSheetHead(answerSheetHead, courseware.standard)
      refreshData()
    }
    // Shares a result code defined by the student_workout TestPaperActivity and answers it with a
    // full reload.
    if (resultCode == com.ll100.leaf.ui.student_workout.TestPaperActivity.refreshResultCode) {
      refreshData()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Hands the current sheet back to the caller under resultAnswerSheet, the same code this
   * activity reads from its own children.
   */
  override fun onBackPressed() {
    if(answerSheet != null){
      val returnIntent = Intent()
      returnIntent.putExtra("answerSheet", answerSheet)
      setResult(resultAnswerSheet, returnIntent)
    }

    super.onBackPressed()
  }

  /**
   * The server creates the new sheet, and the answering activity opens with it only on success.
   */
  fun startNewPractice() {
    showProgressDialog("加载中，请稍后....")
    requestPractice().observeOn(AndroidSchedulers.mainThread()).doFinally {
      dismissDialog()
    }.subscribe({ answerSheet ->
      startPractice(answerSheet)
    }, {
      showError(it)
    })
  }

  /**
   * Opens the answering activity with request code 0. Its result comes back through
   * onActivityResult, where the result code selects the branch.
   */
  private fun startPractice(answerSheet: AnswerSheet) {
    mixpanel.trackWithProps("学生开始自学练习", arrayOf(schoolbook3, testPaper3))

    startActivityForResult<TestPaperPageActivity>(
      0,
      "schoolbook" to schoolbook3,
      "testing" to true,
      "answerSheet3" to answerSheet,
      "ticketCode" to testPaper3.ticketCode,
      "testPaperInfo" to testPaperInfo,
      "testableType" to ScoringMode.stt.toString(),
      "previewFragmentClass" to TestPaperPreviewActivity::class.java
    )
  }

  /**
   * Does nothing unless the sheet is still being graded. In that case it waits 5000 ms, fetches
   * the latest submitted sheet once, and either reports that grading is still pending or reloads
   * everything.
   */
  fun reloadAfterSubmitCheck() {
    if (answerSheet!!.isProcessing) {
      stateView.visibility = View.VISIBLE
      showProgressDialog("正在批改试卷, 请稍后")

      val handler = Handler()
      handler.postDelayed({
        requestSubmittedAnswerSheets().observeOn(AndroidSchedulers.mainThread()).subscribe({
          dismissDialog()
          // Replaces the current sheet with the submitted one before checking it, so the later
          // refresh and the UI see the newer state.
          answerSheet = it.answerSheet

          if (answerSheet!!.isProcessing) {
            showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
          } else {
            refreshData()
          }
        }, {
          dismissDialog()
          showError(it)
        })
      }, 5000)
    }
  }

  /**
   * The paper bundle is looked up by the courseware token, not by its id.
   */
  fun requestTestPaperInfo(): Observable<PaperBundle> {
    val testPaperInfoRequest = TestPaperInfoRequest2()
    testPaperInfoRequest.testPaperInfoPath()
    testPaperInfoRequest.setToken(courseware.token)

    return this.request(testPaperInfoRequest)
  }

  /**
   * Codes 2 and 3 serve both as result codes and as the request code for the history list, so
   * children must return these values to be handled.
   */
  companion object {
    var resultAnswerSheet = 2
    var resultAnswerSheetHead = 3
  }
}
