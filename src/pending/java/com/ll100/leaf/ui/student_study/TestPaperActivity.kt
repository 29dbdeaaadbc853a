/*
 * Shows one test paper for self-study and switches its header, entry list and answer button
 * between a "start" state and a "finished" state. Both initViews and pull-to-refresh go through
 * onRefresh into loadTestPaperAndAnswerSheet, which fills the testPaper and answerSheet fields
 * that later methods dereference with !!. Answering and picking a past sheet both come back
 * through onActivityResult, keyed by the companion's result codes. While a returned sheet is still
 * being graded, pollProcessingResult fetches it once more after 5000 ms. updateMembershipState
 * enables or disables answering from the courseware and the account's subscription.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.AnswerSheetState
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.EntryListBuilder
import com.ll100.leaf.ui.common.testable.PreviewFragment2
import com.ll100.leaf.ui.common.testable.TestPaperAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import d.a.e_2
import d.a.p.b_2
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.Serializable

@c.k.a.a_2(R.layout.activity_study_test_paper)
class TestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)
  val stateView: AnswerSheetStatusView by bindView(R.id.study_test_paper_state)
  val vipWarningView: VipWarningView by bindView(R.id.study_test_paper_vip_warning)
  val headerView: StudyTestPaperHeader by bindView(R.id.study_test_paper_header_view)
  val recyclerView: RecyclerView by bindView(R.id.recycler)

  /**
   * Set in initViews. updateMembershipState reads all three, so initViews must run before it.
   * onEventMainThread later replaces account.
   */
  lateinit var courseware: Courseware
  lateinit var schoolbook: Schoolbook
  lateinit var account: Account

  /**
   * Null means there is no sheet to show yet. This picks the load branch, whether the history menu
   * appears and whether onBackPressed returns a result.
   */
  private var answerSheet: AnswerSheet? = null
  /**
   * Only a successful load or an earlier screen fills this, so methods that use testPaper!! must
   * run after the paper has loaded.
   */
  private var testPaper: TestPaper? = null
  lateinit var recycleAdapter: TestPaperAdapter

  /**
   * The button is enabled before updateMembershipState runs, so for a non-subscriber the
   * membership check has the last word and disables it again.
   */
  private fun resetToStart() {
    setupRecyclerAdapter(null)
    headerView.answerButton.text = "开始答题"
    headerView.answerButton.isEnabled = true
    updateMembershipState()
    c.j.a.b.a_2.a(headerView.answerButton).c {
      startTestPage()
    }
  }

  /**
   * Needs both fields non-null. The state view is hidden only once the sheet is processed.
   * Otherwise its visibility is left unchanged, such as VISIBLE from pollProcessingResult.
   */
  private fun showFinishedState() {
    headerView.bindTestPaper(testPaper!!)
    headerView.bindAnswerSheet(answerSheet!!, testPaper!!)
    setupRecyclerAdapter(answerSheet)

    headerView.answerButton.isEnabled = true
    headerView.answerButton.text = "重新答题"
    updateMembershipState()
    c.j.a.b.a_2.a(headerView.answerButton).c {
      startTestPage()
    }

    if (this.answerSheet!!.isProcessed) {
      stateView.visibility = View.GONE
    }
  }

  /**
   * Setting isRefreshing from code does not call the listener, so onRefresh is called by hand.
   * Posting it defers the load until the view's queue runs.
   */
  private fun startRefreshing() {
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * Answering is blocked only when the courseware needs membership and the account is not
   * subscribed to the schoolbook's subject. In both other cases the warning is hidden and the
   * button enabled.
   */
  private fun updateMembershipState() {
    if (courseware.isMemberRequired) {
      if (account.subscribed(schoolbook.subject)) {
        vipWarningView.visibility = View.GONE
        headerView.enableAnswerButton()
      } else {
        vipWarningView.visibility = View.VISIBLE
        vipWarningView.bindAccount(account)
        headerView.disableAnswerButton()
      }
    } else {
      vipWarningView.visibility = View.GONE
      headerView.enableAnswerButton()
    }
  }

  /**
   * Needs a non-null answerSheet. The current sheet and schoolbook identify which sheet to fetch
   * again.
   */
  private fun getAnswerSheetObservable(): e_2<AnswerSheet> {
    val request = AnswerSheetRequest().apply {
      prepare()
      withAnswerSheet(answerSheet!!)
      withSchoolbook(schoolbook)
    }
    return execute(request)
  }

  /**
   * With a sheet, both requests must succeed before showFinishedState runs. The lambda only stores
   * both results, and its "OK" value is not used. Without a sheet, only the paper is loaded and
   * the start state is shown.
   */
  private fun loadTestPaperAndAnswerSheet() {
    if (answerSheet != null) {
      e_2.a(getTestPaperObservable(), getAnswerSheetObservable(), b_2<TestPaper, AnswerSheet, Any> { testPaper: TestPaper,
                                                                                                      answerSheet: AnswerSheet ->
        this.testPaper = testPaper
        this.answerSheet = answerSheet
        "OK"
      })
          .a(d.a.n.c.a_2.a())
          .a({
            showFinishedState()
            swipeRefreshLayout.isRefreshing = false
          }, { e -> handleLoadError(e) })
    } else {
      getTestPaperObservable().a(d.a.n.c.a_2.a()).a({ e ->
        testPaper = e
        headerView.bindTestPaper(e)
        resetToStart()
        swipeRefreshLayout.isRefreshing = false
      }, { e -> handleLoadError(e) })
    }
  }

  private fun getTestPaperObservable(): e_2<TestPaper> {
    return execute(TestPaperRequest().apply {
      prepare()
      withCourseware(courseware)
    })
  }

  /**
   * The paper goes through extraStore pairs, not as a direct extra. Request code 0 is not checked
   * later, because onActivityResult branches only on resultCode.
   */
  private fun startTestPage() {
    tracker().track("学生开始自学练习", schoolbook, testPaper!!)

    val bundle = extraStore().edit().apply {
      put("testPaper", testPaper!!)
    }.toPairs()

    startActivityForResult(intentFor<TestPaperPageActivity>(*arrayOf(
        "schoolbook" to schoolbook,
        "testing" to true,
        "previewFragmentClass" to PreviewFragment2::class.java,
        *bundle
    )), 0)
  }

  /**
   * Result code 2 carries the freshly answered sheet, which is shown directly. Code 3 carries a
   * past sheet, which is fetched again before it is shown. Any other result code changes nothing.
   * Both paths assume data holds a serialized "answerSheet".
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == answerResultCode) {
      answerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet
      showFinishedState()
      pollProcessingResult()
    }

    if (resultCode == historyRequestCode) {
      val historicalAnswerSheet = data!!.extras!!.getSerializable("answerSheet") as AnswerSheet

      val request = AnswerSheetRequest().apply {
        prepare()
        withAnswerSheet(historicalAnswerSheet)
        withSchoolbook(schoolbook)
      }
      execute(request)
          .a(d.a.n.c.a_2.a())
          .a({ answerSheet: AnswerSheet ->
            this.answerSheet = answerSheet
            showFinishedState()
            pollProcessingResult()
          }, { e -> showError(e) })
    }
  }

  /**
   * Returns the current sheet under answerResultCode, the same key and code this screen reads from
   * its own child screens.
   */
  override fun onBackPressed() {
    if (answerSheet != null) {
      val returnIntent = Intent()
      returnIntent.putExtra("answerSheet", answerSheet)
      setResult(answerResultCode, returnIntent)
    }
    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    org.greenrobot.eventbus.c_2.c().c(this)
  }

  /**
   * The history menu appears only if a sheet is already present when the menu is built.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    if (answerSheet != null) {
      menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
    }
    return super.onCreateOptionsMenu(menu)
  }

  override fun onDestroy() {
    super.onDestroy()

    org.greenrobot.eventbus.c_2.c().d(this)
  }

  @org.greenrobot.eventbus.l_2
  fun onEventMainThread(account: Account) {
    this.account = account
    updateMembershipState()
  }

  /**
   * Any item opens the history list once the paper has loaded. The chosen sheet returns through
   * onActivityResult with historyRequestCode.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (testPaper == null) {
      return super.onOptionsItemSelected(item)
    }
    startActivityForResult(intentFor<AnswerSheetListActivity>(
        "testPaper" to (testPaper as Serializable),
        "schoolbook" to (schoolbook as Serializable)), historyRequestCode)

    return super.onOptionsItemSelected(item)
  }


  // While the answer sheet is still being graded, fetch it once more after five seconds.
  fun pollProcessingResult() {
    // This is a single retry. If the sheet is still processing after 5 s, the user is asked to
    // pull to refresh. Otherwise startRefreshing reloads both paper and sheet.
    if (!answerSheet!!.isProcessing) {
      return
    }

    stateView.visibility = View.VISIBLE
    showProgress("正在批改试卷, 请稍后")
    Handler().postDelayed(Runnable {
      getAnswerSheetObservable().a(d.a.n.c.a_2.a()).a({ answerSheet: AnswerSheet ->
        hideProgress()
        this.answerSheet = answerSheet
        if (this.answerSheet!!.isProcessing) {
          showError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
        } else {
          startRefreshing()
        }
      }, { e ->
        hideProgress()
        showError(e)
      })
    }, 5000)
  }

  override fun onRefresh() {
    loadTestPaperAndAnswerSheet()
  }

  /**
   * Because of as?, a missing or non-AnswerSheet extra leaves answerSheet null, which leads to the
   * start state. The button stays disabled until a load finishes. startRefreshing only posts its
   * work, so the membership check below runs before loading.
   */
  override fun initViews(bundle: Bundle?) {
    super.initViews(bundle)

    val intent = intent
    courseware = extraReader().read("courseware") as Courseware
    schoolbook = extraReader().read("schoolbook") as Schoolbook
    answerSheet = intent.extras!!.getSerializable("answerSheet") as? AnswerSheet
    account = currentAccount()

    setPageTitle("试卷练习")
    headerView.bindCourseware(courseware)
    headerView.bindSchoolbook(schoolbook)

    headerView.answerButton.isEnabled = false

    startRefreshing()
    swipeRefreshLayout.setOnRefreshListener(this)

    k.a.a_2.a("Courseware: %s", courseware.id)
    updateMembershipState()
  }

  /**
   * startDetail is declared before the adapter so that the adapter's lambda captures the variable.
   * A click before it is assigned does nothing because of ?.invoke.
   */
  private fun setupRecyclerAdapter(answerSheet: AnswerSheet?) {
    // Assigned below; the adapter's item callback forwards to it.
    var startDetail: ((Long) -> Unit)? = null

    val parameters = hashMapOf<String, Any?>()
    val builder = EntryListBuilder(true)
    builder.addEntries(testPaper!!.entries)
    val items = builder.build()

    // Finished mode passes the sheet, its interpretation and its user inputs. Pending mode instead
    // marks detail pages with testing = true.
    if (answerSheet != null) {
      parameters.put("answerSheet", answerSheet)
      parameters.put("interpretation", answerSheet.interpretation)

      recycleAdapter = TestPaperAdapter(items, { startDetail?.invoke(it) },
          testPaper!!.partitions,
          AnswerSheetState.FINISHED,
          arrayListOf(),
          answerSheet.userInputs)
    } else {
      recycleAdapter = TestPaperAdapter(items, { startDetail?.invoke(it) },
          testPaper!!.partitions,
          AnswerSheetState.PENDING)
      parameters.put("testing", true)
    }

    startDetail = { entryId ->
      val bundle = extraStore().edit().apply {
        put("testPaper", testPaper!!)
      }.toPairs()

      startActivity(intentFor<TestPaperPageActivity>(*(
          parameters.toList().toTypedArray() + ("entryId" to entryId) + bundle)))
    }

    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = recycleAdapter
  }

  /**
   * Shared result codes: 2 means a sheet was answered and 3 means a sheet was picked from history.
   * The private setters keep them read-only outside this class.
   */
  companion object {
    var answerResultCode = 2
      private set
    var historyRequestCode = 3
      private set
  }
}
