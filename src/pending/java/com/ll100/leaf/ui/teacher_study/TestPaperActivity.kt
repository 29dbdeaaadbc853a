/*
 * Shows a teacher one courseware's test paper, lets them answer it, and lets them assign it to
 * classes. On creation and on each pull-to-refresh, the test paper and its partitions are fetched
 * together, then the paper's interpretation. Only after all three succeed is the list bound in
 * pending mode and the publish action added. Answering opens TestPaperPageActivity, and a returned
 * answer sheet rebinds the list in finished mode and shows the result in the header. Publishing
 * either goes straight to ClazzListActivity or first asks for a partition through
 * PublishByPartitionDialog, whose result comes back through onActivityResult.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.InterpretationRequest
import com.ll100.leaf.client.PartitionsRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.testable.AnswerSheetState
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.EntryListBuilder
import com.ll100.leaf.ui.common.testable.ItemBinder
import com.ll100.leaf.ui.common.testable.TestPaperAdapter
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestPaperPreviewFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@c.k.a.a(R.layout.activity_teacher_study_test_paper)
class TestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

  // bundle data
  lateinit var textbook: Textbook
  lateinit var courseware: Courseware
  lateinit var schoolbook: Schoolbook

  /**
   * Null until the zipped fetch in loadTestPaper succeeds; fetchInterpretation, openTestPaperPage,
   * showAnswerSheet and bindAnswerSheet read it with !!, so they must run after that point.
   */
  private var testPaper: TestPaper? = null
  lateinit var recycleAdapter: TestPaperAdapter
  /**
   * Set only from the answer sheet that TestPaperPageActivity returns; showAnswerSheet relies on
   * it being non-null.
   */
  private var answerSheet: AnswerSheet? = null
  var interpretation: Interpretation? = null
  /**
   * Null means assigning the whole paper; the as? cast also leaves it null when the dialog's extra
   * is missing or is not a Partition.
   */
  private var selectedPartition: Partition? = null

  // view
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_test_paper_swipe)
  val stateView: AnswerSheetStatusView by bindView(R.id.study_test_paper_state)
  val headerView: StudyTestPaperHeader by bindView(R.id.study_test_paper_header_view)
  val recyclerView: RecyclerView by bindView(R.id.recycler)
  val floatingActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)

  /**
   * Empty until loaded; whether it is empty decides if publishing shows the partition dialog.
   */
  var partitions: List<Partition> = mutableListOf()

  override fun onCreated(savedInstanceState: Bundle?) {
    super.onCreated(savedInstanceState)

    // All three keys must be present; a missing one fails the non-null cast and creation throws.
    textbook = extras.getSerializable("textbook") as Textbook
    courseware = extras.getSerializable("courseware") as Courseware
    schoolbook = extras.getSerializable("schoolbook") as Schoolbook
    setPageTitle("试卷练习")
    headerView.showCourseware(courseware)
    headerView.showSchoolbook(schoolbook)
    headerView.showType("试卷练习")
    // Stays disabled until showPublishButton runs, so answering cannot start before testPaper is
    // loaded.
    headerView.answerButton.isEnabled = false
    startRefreshing()
    swipeRefreshLayout.setOnRefreshListener(this)

    k.a.a.a("Courseware: %s", courseware.id)
  }

  private fun startRefreshing() {
    // Posted so the spinner and the load start after onCreated returns; onRefresh is called by
    // hand because setting isRefreshing does not notify the listener.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun fetchPartitions(): Observable<List<Partition>> {
    val request = PartitionsRequest()
    request.prepare()
    request.set(courseware)
    return sendRequest(request)
  }

  private fun fetchInterpretation(): Observable<Interpretation> {
    val request = InterpretationRequest()
    request.prepare()
    // Needs testPaper to be set, which is why loadTestPaper calls it only inside flatMap after the
    // zip has stored it.
    request.set(testPaper!!)
    return sendRequest(request)
  }

  private fun fetchTestPaper(): Observable<TestPaper> {
    val request = TestPaperRequest()
    request.prepare()
    request.set(courseware)
    return sendRequest(request)
  }

  private fun loadTestPaper() {
    // zipWith waits for both requests and pairs their results; the combiner stores both on the
    // activity and returns a placeholder value that flatMap ignores.
    val testPaperWithPartition = fetchTestPaper()
        .zipWith(
            fetchPartitions(),
            BiFunction { testPaper: TestPaper, partitions: List<Partition> ->
              this.testPaper = testPaper
              this.partitions = partitions
              "OK"
            }
        )

    // Any failure in the three requests goes to handle and skips the success block; the refresh
    // indicator is cleared on both success and failure.
    testPaperWithPartition
        .flatMap { fetchInterpretation() }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { swipeRefreshLayout.isRefreshing = false }
        .subscribe(
            {
              // observeOn above puts this on the main thread, where the views can be touched.
              interpretation = it
              showPublishButton()
              swipeRefreshLayout.isRefreshing = false
            },
            this::handle
        )

  }

  override fun onRefresh() {
    loadTestPaper()
  }
  private fun openTestPaperPage() {
    val transfer = paramStore.create()
    transfer.put("testPaper", testPaper!!)
    startActivityForResult<TestPaperPageActivity>(
        0,
        "schoolbook" to schoolbook,
        "testing" to true,
        "previewFragmentClass" to TestPaperPreviewFragment::class.java,
        *transfer.toPairs()
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Both launches use request code 0, so results are told apart by result code only; this code
    // comes from the student TestPaperActivity.
    if (resultCode == com.ll100.leaf.ui.student_study.TestPaperActivity.ANSWER_SHEET_RESULT_CODE) {
      val extras = data!!.extras!!
      answerSheet = extras.getSerializable("answerSheet") as AnswerSheet

      showAnswerSheet()

      // The state view is shown only for a sheet that is still processing; showAnswerSheet hides
      // it once the sheet is processed.
      if (answerSheet!!.isProcessing) {
        stateView.visibility = View.VISIBLE
      }
    }
    if (resultCode == PublishByPartitionDialog.RESULT_CODE) {
      val extras = data!!.extras!!
      // as? gives null for a missing or mistyped extra, and gotoClazzListPage then assigns the
      // whole paper.
      selectedPartition = extras.getSerializable("selectPartition") as? Partition
      gotoClazzListPage()
    }
  }

  private fun gotoClazzListPage() {
    // One-element list; the partition part is null when no partition was chosen.
    val choseCoursewares = listOf(ChoseCourseware(courseware.toV3Courseware(), selectedPartition?.toV3TestPaperPartition(), schoolbook.id, textbook.id))

    startActivity<ClazzListActivity>(
        "choseCoursewares" to choseCoursewares,
        "subjectId" to schoolbook.subject.id
    )
  }

  private fun showPublishButton() {
    bindAnswerSheet(null)
    headerView.answerButton.isEnabled = true
    headerView.resultLinearLayout.visibility = View.GONE
    // Runs after a successful load, so testPaper is set when the click opens the page.
    com.jakewharton.rxbinding2.view.RxView.clicks(headerView.answerButton).subscribe { openTestPaperPage() }

    addPublishButton("布置作业")
  }

  private fun showAnswerSheet() {
    headerView.showResult(answerSheet!!, testPaper!!)
    bindAnswerSheet(answerSheet)
    headerView.answerButton.visibility = View.GONE
    if (answerSheet!!.isProcessed) {
      stateView.visibility = View.GONE
    }
  }

  private fun addPublishButton(label: String) {
    // Runs on each successful refresh; the menu is reset before the single publish button is
    // added.
    floatingActionMenu.reset()
    val floatingActionButton = FloatingActionButton(this)
    floatingActionButton.labelText = label
    floatingActionButton.buttonSize = FloatingActionButton.SIZE_MINI
    floatingActionButton.colorNormal = ContextCompat.getColor(this, R.color.teacher_theme)
    floatingActionButton.colorPressed = ContextCompat.getColor(this, R.color.teacher_theme)
    floatingActionButton.colorRipple = ContextCompat.getColor(this, R.color.teacher_theme)
    floatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_publish_homework))
    floatingActionMenu.addMenuButton(floatingActionButton)
    floatingActionButton.setOnClickListener {
      floatingActionMenu.close(true)

      // Without partitions the whole courseware is assigned at once; otherwise the dialog's choice
      // arrives in onActivityResult under its RESULT_CODE.
      if (partitions.isEmpty()) {
        gotoClazzListPage()
      } else {
        startActivityForResult<PublishByPartitionDialog>(0, "partitions" to partitions)
      }
    }
  }

  private fun bindAnswerSheet(answerSheet: AnswerSheet?) {
    // set further down, once the page parameters are complete
    var onEntryClick: ((Long) -> Unit)? = null

    val params = hashMapOf<String, Any?>()

    val builder = EntryListBuilder(true)
    ItemBinder.transform(builder, testPaper!!.entries)
    val entryList = ItemBinder.build(builder)

    // With a sheet, the adapter is FINISHED and shows the sheet's user inputs; with null it is
    // PENDING.
    if (answerSheet !== null) {
      val callback: (Long) -> Unit = { onEntryClick?.invoke(it) }
      recycleAdapter = TestPaperAdapter(
          entryList,
          callback,
          testPaper!!.partitions,
          AnswerSheetState.FINISHED,
          mutableListOf(),
          answerSheet.userInputs
      )
    } else {
      val callbackAlt: (Long) -> Unit = { onEntryClick?.invoke(it) }
      recycleAdapter = TestPaperAdapter(
          entryList,
          callbackAlt,
          testPaper!!.partitions,
          AnswerSheetState.PENDING
      )
    }

    // Blank sheet with one AnswerInput per input of each question entry, in entry order: questions
    // with 1 and 3 inputs give 4 inputs. Used only when no real sheet was passed.
    val newAnswerSheet = AnswerSheet()
    newAnswerSheet.interpretation = interpretation
    newAnswerSheet.userInputs.addAll(testPaper!!.entries.filter { it.isQuestion }.map { it.question!!.inputs.map { AnswerInput(it) } }.flatten())


    params.put("answerSheet", answerSheet ?: newAnswerSheet)
    params.put("interpretation", interpretation)


    // A tap opens the page at the tapped entry with params and testPaper. Unlike
    // openTestPaperPage, it passes no testing flag.
    onEntryClick = { entryId ->
      val transfer = paramStore.create()
      transfer.put("testPaper", testPaper!!)
      startActivity<TestPaperPageActivity>(
          *params.toList().toTypedArray(),
          "entryId" to entryId,
          *transfer.toPairs()
      )
    }

    // A new layout manager and adapter replace the old ones on every bind, so a rebind redraws the
    // whole list.
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = recycleAdapter
  }
}
