/*
 * Runs a student's test-paper homework screen, from loading the paper through starting the test to
 * showing the graded result. initView calls refreshAfterLayout, which runs onRefresh. onRefresh
 * loads setup data, the test paper, and the answer sheet when homeworkTracker.isTesting() is true,
 * then shows either the start view or the result view. startTesting opens TestPaperPageActivity
 * for a result. onActivityResult reads the returned answer sheet and either polls once while
 * grading runs or submits and finishes. The nullable fields answerSheet, testPaper and
 * testPaperBundle link these steps, and most code dereferences them with !!, so they must be
 * filled in this order before use.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AnswerSheetQuery
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.courseware.client.CoursewareTokenRequest
import com.ll100.leaf.courseware.model.TeachershipSelection
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.ReviseState
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.PreviewFragment
import com.ll100.leaf.ui.common.testable.RevisionPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.utils.PageUtils
import common.kit.annotation.LayoutId
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4
import java.io.Serializable
import java.util.Date
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@LayoutId(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : BaseHomeworkActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Set by the answer-sheet fetch in onRefresh, by onActivityResult, or by an EventBus AnswerSheet
   * event; showTestPaper requires it to be non-null.
   */
  var answerSheet: AnswerSheet? = null
  /**
   * Assigned in onRefresh once fetchTestPaper emits; the detail, start, revision and submit paths
   * all assume it is set.
   */
  var testPaper: TestPaper? = null
  /**
   * Filled inside the zip in onRefresh; fetchTestPaper reads its testPaper id, so that zip must
   * complete first.
   */
  var testPaperBundle: TeachershipSelection? = null
  var detailDialog: HomeworkDetailDialog? = null

  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
  val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
  val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
  val viewPager: ViewPager by bindView(R.id.homework_test_paper_viewpaper)
  val tabLayout: TabLayout by bindView(R.id.homework_test_paper_tab)
  val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)

  /**
   * Tab titles are the map keys in iteration order, so passing a linkedMapOf keeps the tabs in
   * insertion order; getItem maps a position to a title, then the title to its fragment.
   */
  inner class TestPaperPagerAdapter(
    private val pages: Map<String, Fragment>,
    fm: FragmentManager
  ) : o(fm) {
    private val titles: List<String> = pages.keys.toList()
    override fun getCount(): Int = pages.size
    override fun getItem(position: Int): Fragment = pages.getValue(titles[position])
    override fun getPageTitle(position: Int): CharSequence = titles[position]

    // Pages are rebuilt on every refresh, so no adapter state is kept
    override fun saveState(): Parcelable? = null
  }

  /**
   * The extras map b is filled once, when the fragment is made, and the tap handler reuses those
   * values. Before testing, answerSheet is null, so b is {testing=true, homework}; after testing,
   * b holds the sheet, its interpretation and the homework paper instead of the testing flag.
   */
  private fun createDetailFragment(): TestPaperDetailFragment {
    return TestPaperDetailFragment.newInstance(answerSheet, testPaper!!, homework).also { fragment ->
      val b = hashMapOf<String, Any?>()

      if (answerSheet != null) {
        b["answerSheet"] = answerSheet!!
        b["interpretation"] = answerSheet!!.interpretation
        b["homeworkPaper"] = homeworkPaper
      } else {
        b["testing"] = true
      }

      b["homework"] = homework
      // 答案解析点进去题目问题
      fragment.onEntrySelected = { entryId ->
        val extras = extrasProvider().get()
        extras["testPaper"] = testPaper!!

        startActivity<TestPaperPageActivity>(
          *b.toList().toTypedArray(),
          *extras.toPairs(),
          "entryId" to entryId
        )
      }
    }
  }

  /**
   * Needs answerSheet and testPaper both set. It rebuilds the pager on every call and restores the
   * previous page index so a refresh keeps the user's page; with the single detail page,
   * updateTabVisibility(1) hides the tab bar.
   */
  private fun showTestPaper() {

    headerView.bind(answerSheet!!, testPaper!!)
    headerView.bindHomeworkPaper(homeworkPaper)

    val detailFragment = createDetailFragment()

    val map = linkedMapOf("作业详情" to detailFragment)
    val currentItemBeforeUpdate = viewPager.currentItem
    viewPager.adapter = TestPaperPagerAdapter(map, supportFragmentManager)
    tabLayout.setupWithViewPager(viewPager)
    viewPager.currentItem = currentItemBeforeUpdate
    updateTabVisibility(map.size)


    // An unprocessed sheet leaves stateView as it was, for example visible while onActivityResult
    // waits for grading.
    if (answerSheet!!.isProcessed) {
      stateView.visibility = View.GONE
    }

    // The revision view receives every item, but the revision screen is given only the pending
    // ones.
    var revisionItems = answerSheet!!.revisionItems
    var pendingRevisionItems = revisionItems.filter { revision_item ->
      revision_item.state == ReviseState.pending
    }

    if (pendingRevisionItems.isNotEmpty()) {
      revisionView.visibility = View.VISIBLE
      revisionView.setRevisionItems(revisionItems)
      revisionView.startReviseTextView.setOnClickListener {
        val extras = extrasProvider().get()
        extras["testPaper"] = testPaper!!
        extras["homeworkPaper"] = homeworkPaper!!

        startActivity<RevisionPageActivity>(
          "testing" to true,
          *extras.toPairs(),
          "revisionItems" to pendingRevisionItems as Serializable
        )
      }
    } else {
      revisionView.visibility = View.GONE
    }

    // Once a result is shown, the test can no longer be started from this screen.
    headerView.startButton.visibility = View.GONE
  }

  /**
   * initView disables the start button, and it is enabled only here, after the first refresh
   * succeeds without a test in progress.
   */
  private fun showTestingStart() {
    headerView.bindHomeworkPaper(null)

    headerView.startButton.isEnabled = true
    headerView.startButton.setOnClickListener {
      startTesting()
    }

    val detailFragment = createDetailFragment()

    val map = linkedMapOf("作业详情" to detailFragment)
    val currentItemBeforeUpdate = viewPager.currentItem
    viewPager.adapter = TestPaperPagerAdapter(map, supportFragmentManager)
    tabLayout.setupWithViewPager(viewPager)
    viewPager.currentItem = currentItemBeforeUpdate
    updateTabVisibility(map.size)
  }

  /**
   * post defers the work until the layout pass so the spinner can show; onRefresh is called
   * directly because setting isRefreshing in code does not notify the refresh listener.
   */
  private fun refreshAfterLayout() {
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun fetchAnswerSheet(): Observable<AnswerSheet> {
    val request = AnswerSheetQuery().apply {
      prepare()
      setHomeworkPaper(homeworkPaper!!)
    }
    return execute(request)
  }

  /**
   * Uses testPaperBundle from the zip in onRefresh; calling this before that zip completes fails
   * on the !!.
   */
  private fun fetchTestPaper(): Observable<TestPaper> {
    val request = TestPaperRequest().apply {
      prepare()
      setTestPaperId(testPaperBundle?.testPaper!!.id)
      setPartitionId(homework.partitionId)
    }
    return execute(request)
  }

  private fun fetchTeachership(): Observable<TeachershipSelection> {
    val request = CoursewareTokenRequest().apply {
      prepare()
      setToken(courseware.coursewareToken)
    }
    return execute(request)
  }

  /**
   * The callback finishes this screen and posts TestFinishedEvent only after the submitter's
   * callback runs.
   */
  private fun finishAndNotify() {
    HomeworkSubmitter(this).submit(homework, testPaper!!, answerSheet!!, submitTime()) {
      finish()
      EventBus.getDefault().post(TestFinishedEvent())
    }
  }

  /**
   * doFinally hides the loading dialog on both success and error. Request code 0 is not checked
   * later; onActivityResult checks only the result code.
   */
  private fun startTesting() {
    showLoading("请稍候")
    requestStartTesting()
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { hideLoading() }
      .subscribe({
        eventTracker.track("学生开始作业练习", testPaper!!)

        val extras = extrasProvider().get()
        extras["testPaper"] = testPaper!!

        startActivityForResult<TestPaperPageActivity>(
          0,
          "homework" to homework,
          "homeworkPaper" to homeworkPaper,
          "schoolbook" to homework.schoolbook,
          "workathon" to workathoner,
          "testing" to true,
          "previewFragmentClass" to PreviewFragment::class.java,
          *extras.toPairs()
        )
      }, {
        handleError(it)
      })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any other result code is ignored. A matching result must carry extras holding an
    // "answerSheet" and a "spentTime".
    if (resultCode == answerSheetResultCode) {
      val extras = data!!.extras!!
      answerSheet = extras.getSerializable("answerSheet") as AnswerSheet
      val spentTime = extras.getLong("spentTime")

      // Records the finish time and spent time on the local homework paper, then persists them
      // through homeworkTracker.
      homeworkPaper?.let { paper ->
        paper.finishedAt = Date()
        paper.spentTime = spentTime

        headerView.bindHomeworkPaper(paper)

        homeworkTracker.save()
      }

      showTestPaper()

      // While grading is still running, the screen waits 5000 ms and fetches the sheet once. If it
      // is still processing, an error asks the user to pull to refresh manually; otherwise a full
      // reload runs. A sheet that is already graded is submitted at once.
      if (answerSheet!!.isProcessing) {
        stateView.visibility = View.VISIBLE

        showLoading("正在批改试卷, 请稍后")

        Handler().postDelayed({
          fetchAnswerSheet().subscribe({
            hideLoading()
            answerSheet = it
            if (answerSheet!!.isProcessing) {
              handleError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
            } else {
              refreshAfterLayout()
            }
          }, {
            handleError(it)
          })
        }, 5000)
      } else {
        finishAndNotify()
      }
    }
  }

  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  @Subscribe
  fun onEventMainThread(answerSheet: AnswerSheet) {
    this.answerSheet = answerSheet
    showTestPaper()
  }

  override fun onRefresh() {
    // zip waits for all four sources and pairs their first items. The combiner keeps the
    // teachership, picks the class whose id matches teaching.clazz.id and assigns it to
    // workathoner. first throws when no class matches, and that error reaches handleError.
    Observable.zip(
      waitForInit(),
      fetchTitle(),
      fetchTeachership(),
      fetchClazzes(),
      Function4<Unit, String, TeachershipSelection, ArrayList<Clazz>, Any> { _, _, testPaperBundle, clazzes ->
        this.testPaperBundle = testPaperBundle
        val clazz = clazzes.first { it.id == teaching.clazz.id }
        setClazz(clazz)
        workathoner.clazz = selectedClazz
        "OK"
      }).flatMap {
      fetchTestPaper()
    }.flatMap {
      // The answer sheet is fetched only when a test is in progress; otherwise a placeholder value
      // keeps the chain going.
      testPaper = it
      if (homeworkTracker.isTesting()) {
        fetchAnswerSheet().map {
          answerSheet = it
        }
      } else {
        Observable.just("OK")
      }
    }.observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({
        headerView.bindTeaching(teaching, homework)
        headerView.detailShowTextView.setOnClickListener {
          // A new dialog is built on each tap, so it shows the fields as they are at tap time.
          detailDialog = HomeworkDetailDialog(this, workathoner, homework, homeworkPaper, testPaper)
          detailDialog!!.show()
        }
        when {
          // The same tracker check that chose whether to fetch the sheet here chooses which view
          // to show.
          homeworkTracker.isTesting() -> showTestPaper()
          else -> showTestingStart()
        }
      }, {
        handleError(it)
      })
  }

  override fun initView(savedInstanceState: Bundle?) {
    super.initView(savedInstanceState)
    setPageTitle("试卷练习")
    PageUtils.fetchAndInvoke(this)

    intent.getLongExtra("workathonerId", 0)
    // Stays disabled until showTestingStart enables it, so taps before loading finishes do
    // nothing.
    headerView.startButton.isEnabled = false

    refreshAfterLayout()

    swipeRefreshLayout.setOnRefreshListener(this)
  }

  /**
   * The argument is the number of pages: 1 or fewer hides the tabs, and 2 or more shows them.
   */
  fun updateTabVisibility(map: Int) {
    if (map <= 1) {
      tabLayout.visibility = View.GONE
    } else {
      tabLayout.visibility = View.VISIBLE
    }
  }

  companion object {
    /**
     * onActivityResult compares against this value, and getResultCode exposes it to callers.
     */
    private var answerSheetResultCode = 2
    fun getResultCode() = answerSheetResultCode
  }
}
