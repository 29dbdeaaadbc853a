/*
 * onSessionReady reads the intent extras and sets up the header and the speech parts. loadData
 * then picks the finished branch from homeworkPaper, keeps any submitted record in
 * evaluationState, runs the three hooks and builds the repeat-text page. When the testing screen
 * returns FINISHED_RESULT_CODE, the paper is fetched again and loadData runs again, so the screen
 * moves from the start state to the redo state in place.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.HomeworkPaperRequest
import com.ll100.leaf.request.HomeworkSubmittedRecordsRequest
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorView
import com.ll100.leaf.ui.common.speakable.PlainEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableRedoSection
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView

/**
 * Preview of a speaking homework (repeat text or read-aloud text) before the testing screen opens.
 * It loads the text and, once the homework is finished, the submitted record: an unfinished
 * homework shows the start section, a finished one the redo section and the recording to play
 * back. Subclasses load their text in createLoadObservable and bind the sections in the hooks.
 */
@Version(R.layout.activity_homework_speakable_preview)
abstract class HomeworkSpeakablePreviewActivity : SpeakableActivity(), HomeworkHolder {
  val header: HomeworkTestPaperHeader by bindView(R.id.homework_speakable_preview_header)
  val vipWarningView6: VipWarningView by bindView(R.id.homework_speakable_preview_vip_warning)
  val coursewareTypeTitleView: TextView by bindView(R.id.courseware_type_title)
  val startSection: HomeworkStartSection by bindView(R.id.start_layout)
  val redoSection4: TestableRedoSection by bindView(R.id.redo_section)
  private val panelViewContainer: RelativeLayout by bindView(R.id.homework_repeat_text_monitor_container)
  private val bridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)

  lateinit var homework: Homework
  lateinit var workathon: Workathon
  /**
   * Null until the homework has been started; it is replaced after the testing screen returns and
   * read again by each loadData.
   */
  override var homeworkPaper: HomeworkPaper? = null
  override lateinit var scoreType: ScoreType
  var presenter: HomeworkDetailDialog? = null

  /**
   * Binds the start and redo buttons; runs after the text has loaded, so the courseware is set.
   */
  abstract fun onBindViews()

  /**
   * Binds the header's detail link to the loaded text.
   */
  abstract fun onPreRender()

  /**
   * Shows or hides the membership warning for the loaded text.
   */
  abstract fun onPostLoad()

  /**
   * The base activity reaches the panel container and the web page only through these two
   * overrides.
   */
  override fun getPanelLayout(): RelativeLayout = panelViewContainer

  override fun getBridgeView3(): JsBridgeView = bridgeView

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    // The same extras the homework list passes to every homework screen; the paper is absent
    // until the homework has been started.
    homework = intent.getSerializableExtra("homework3") as Homework
    workathon = intent.getSerializableExtra("workathon3") as Workathon
    // as? turns a missing paper into null, while the two hard casts above throw when their extra
    // is missing.
    homeworkPaper = intent.getSerializableExtra("homeworkPaper3") as? HomeworkPaper
    schoolbook = homework.schoolbook

    setToolbarTitle(homework.coursewareName)
    header.showDeadline(workathon)
    header.statusTextView.visibility = View.VISIBLE
    // Items of the text can be listened to and read here as well, which needs the recorder.
    initSpeechComponents()
  }

  /**
   * Loads the text, and for a finished homework its submitted record, then shows the start or the
   * redo section. A failed load closes the screen.
   */
  fun loadData() {
    // Copied to a local so the compiler can smart-cast it; a null paper counts as unfinished.
    val paper = homeworkPaper
    val finished = paper != null && paper.isFinished
    val loading = if (finished) {
      // zip emits once both streams have emitted; if either one fails, the whole load fails and
      // the screen closes through showErrorAndFinish.
      Observable.zip(createLoadObservable(), fetchSubmittedRecord(), BiFunction<String, PaperRecording, String> { result, record ->
        evaluationState = record
        result
      })
    } else {
      createLoadObservable()
    }
    // Switched to the main thread because the hooks and the state methods change views.
    loading.observeOn(AndroidSchedulers.mainThread()).subscribe({
      // The hooks run in this order and always before the state method, so the sections are bound
      // before one of them is shown.
      onPostLoad()
      onPreRender()
      onBindViews()
      if (finished) showFinishedState() else showUnfinishedState()
    }, {
      showErrorAndFinish(it)
    })
  }

  private fun fetchSubmittedRecord(): Observable<PaperRecording> {
    val request = HomeworkSubmittedRecordsRequest()
    request.setHomeworkId(homework.id)
    request.submittedRecordsPath()
    // Sends the record request through the activity's request method; homework must already have
    // been set by onSessionReady.
    return request(request)
  }

  private fun showUnfinishedState() {
    startSection.visibility = View.VISIBLE
    redoSection4.visibility = View.GONE
    // No paper or record exists yet, so the header gets nulls along with the courseware's
    // standard.
    header.showSubmission(null, null, courseware.standard)
    // The empty list means the page starts with no submitted entries; the progress dialog is
    // dismissed only once the page is built.
    initRepeatTextPage(ArrayList(), account.subscribed(courseware.ticketCode)).subscribe({
      dismissDialog()
    }, {
      showErrorAndFinish(it)
    })
  }

  private fun showFinishedState() {
    startSection.visibility = View.GONE
    redoSection4.visibility = View.VISIBLE
    redoSection4.redoInfoTextView.text = "您已完成该作业"
    // Both the paper and the record that loadData stored feed the header.
    header.showSubmission(homeworkPaper, evaluationState, courseware.standard)
    // The page shows the submitted entries, and the panel plays the submitted recording.
    initRepeatTextPage(evaluationState!!.entries, account.subscribed(courseware.ticketCode)).subscribe({
      // The playback panel is shown only after the page has loaded.
      showPanel(AudioEvaluatorView(this))
      dismissDialog()
    }, {
      showErrorAndFinish(it)
    })
  }

  /**
   * Makes the item at position the current one and plays it in the panel.
   */
  fun selectItem(position: Int) {
    playingIndex = position
    showPanel(PlainEvaluatorView(this))
  }

  /**
   * The preview never starts a test itself; the start and redo sections open the testing screen.
   */
  override fun observeTesting(): Observable<Boolean> {
    return Observable.just(false)
  }

  /**
   * Nothing is submitted from the preview, so this completes at once.
   */
  override fun loadRepeatText(speakableResult: List<PronunciationRecord>): Observable<String> {
    return Observable.just("OK")
  }

  /**
   * Clears the evaluator panel; practice restarts only from the start or redo section.
   */
  override fun resetSpeakable() {
    getPanelLayout().removeAllViews()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The testing screen has submitted a record: the paper is fetched again so the header and
    // the redo section show the finished homework.
    if (resultCode == finishedResultCode()) {
      // The dialog stays open until a state method dismisses it, or until the screen closes on an
      // error.
      showProgressDialog("正在加载数据...")
      val request = HomeworkPaperRequest()
      request.setEndpoint()
      request.setHomeworkId(homework.id)
      request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
        // If the fetched paper is finished, loadData now takes the zip branch and shows the redo
        // section; for any other result code none of this runs.
        homeworkPaper = it.homeworkPaper
        loadData()
      }, {
        showErrorAndFinish(it)
      })
    }
  }

  companion object {
    /**
     * Must match the code the testing screen sets; onActivityResult ignores any other result code.
     */
    private const val FINISHED_RESULT_CODE = 203

    /**
     * Result code with which the testing screen returns after a submitted record.
     */
    fun finishedResultCode(): Int = FINISHED_RESULT_CODE
  }
}
