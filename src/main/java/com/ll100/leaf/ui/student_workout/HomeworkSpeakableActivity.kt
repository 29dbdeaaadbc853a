/*
 * Runs one speaking homework session from loading through upload. onSessionReady reads the
 * homework, optional paper and workathon from intent extras and starts the spent-time timer.
 * startHomework loads content, then builds an empty repeat-text page and shows the playback panel.
 * loadRepeatText confirms with the user, stops the timer and uploads the entries with any cached
 * recording. It then refetches the homework paper, removes the cached recording and shows the
 * finished dialog. speakableRecord3 and resultStore are filled by earlier steps, so the submit and
 * finish methods depend on that order.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorView
import com.ll100.leaf.ui.common.speakable.PlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.TimerView
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperItem
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.HomeworkPaperRequest
import com.ll100.leaf.request.SpeakableRecordRequest
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import timber.log.Timber
import viewbinding.bindView

@Version(R.layout.activity_homework_speakable_text)
abstract class HomeworkSpeakableActivity: SpeakableActivity(), HomeworkHolder, TimerView {
  val panelViewContainer by bindView<RelativeLayout>(R.id.homework_repeat_text_monitor_container)
  lateinit var panelView: PlaybackView
  val bridgeView by bindView<JsBridgeView>(R.id.homework_repeat_text_webview)
  /**
   * Assigned in onSessionReady from the "workathon3" extra; reading it earlier throws.
   */
  lateinit var workathon3: Workathon
  val coursewareNameTextView by bindView<TextView>(R.id.courseware_name_text)
  lateinit var helper: WorkoutStatusHelper
  /**
   * Assigned only after a successful upload in loadRepeatText; finishSpeaking and
   * showSpeakableFinished read it afterwards.
   */
  lateinit var speakableRecord3: PaperRecording
  /**
   * Stays null when the "homeworkPaper3" extra is missing or not a HomeworkPaper, because that
   * read uses a safe cast.
   */
  override var homeworkPaper: HomeworkPaper? = null

  override var spentTimeInterval: Disposable? = null
  override var spentTime: Long? = null
  override lateinit var scoreType: ScoreType

  val spentTimerTextView by bindView<TextView>(R.id.spent_timer_text)
  /**
   * Assigned in onSessionReady from the "homework3" extra and used for the course name and both
   * requests' homework id.
   */
  lateinit var homework3: Homework

  override fun getPanelLayout() = panelViewContainer

  override fun getBridgeView3() = bridgeView

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    showProgressDialog("正在载入内容...")
    setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

    account = requireAccount()

    homeworkPaper = this.intent.getSerializableExtra("homeworkPaper3") as? HomeworkPaper
    // A hard cast, so a missing extra throws here instead of leaving the field unset.
    homework3 = this.intent.getSerializableExtra("homework3") as Homework
    workathon3 = this.intent.getSerializableExtra("workathon3") as Workathon
    schoolbook = homework3.schoolbook

    helper = WorkoutStatusHelper(this)

    setupSpeakableState()

    testing = true

    coursewareNameTextView.text = homework3.coursewareName
    Timber.d("Homework: %s", homework3.id)
  }

  override fun observeTesting(): Observable<Boolean> {
    // The base never reports itself ready to test through this stream; the testing subclasses
    // override it.
    return Observable.just(false)
  }

  fun finishSpeaking() {
    // Lets the screen turn off again now that recording is over.
    this@HomeworkSpeakableActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Rebuilds the page with the uploaded entries, then swaps the panel for the evaluator view;
    // any failure shows the error and closes the activity.
    initRepeatTextPage(speakableRecord3.entries, account.subscribed(courseware.ticketCode)).subscribe({
      val audioEvaluatorView = AudioEvaluatorView(this)
      showPanel(audioEvaluatorView)
      dismissDialog()

    }) {
      showErrorAndFinish(it)
    }
  }

  override fun resetSpeakable() {
    panelView = PlaybackView(this)
    showPanel(panelView)
  }

  fun startHomework() {
    requestPermissionsAndInit(true)

    // Results arrive on the main thread, so subscribeTicket can touch views directly.
    createLoadObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
      subscribeTicket()
    }) {
      showErrorAndFinish(it)
    }
  }

  private fun subscribeTicket() {
    initRepeatTextPage(arrayListOf(), account.subscribed(courseware.ticketCode)).subscribe({
      // resultStore is created here, sized to itemCount, and loadRepeatText reads it with !!, so
      // this step must succeed before a submit.
      resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
      dismissDialog()
      resetSpeakable()
    }) {
      showErrorAndFinish(it)
    }
  }

  fun setupSpeakableState() {
    TimerView.TimerHelper.startTimer(this)
  }

  fun endSpeaking() {
    TimerView.TimerHelper.stopTimer(this)
  }

  private fun showSpeakableFinished(speakableRecord: PaperRecording, entries: List<PronunciationRecord>) {
    val ticketCode = courseware.ticketCode
    // For a subscribed account this stays null, which hides the dialog's next button and prompt;
    // otherwise the button closes the activity and opens the parent reminder dialog.
    val clickCallback = if (!account.subscribed(ticketCode)) {{
      finish()
      ParentReminderDialog(this, currentUser, account, ticketCode).show()
    }} else null

    // Returns the record to the caller under finishedResultCode, then closes; the dialog runs this
    // from its cancel button.
    val clickAnother: () -> Unit = {
      val intent = Intent()
      intent.putExtra("speakableRecord", speakableRecord)
      setResult(HomeworkSpeakablePreviewActivity.finishedResultCode(), intent)
      finish()
    }

    val speakableFinishedDialog = SpeakableFinishedDialog(this)
    speakableFinishedDialog.bindRecord(speakableRecord, courseware, clickCallback, entries, account.subscribed(courseware.ticketCode), scoreType, clickAnother)
  }

  override fun onTick() {
    // Ticks that arrive before the timer has set spentTime leave the label unchanged.
    if (spentTime == null) return

    spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinutesSeconds(spentTime!!)}"
  }

  override fun loadRepeatText(entries: List<PronunciationRecord>): Observable<String> {
    // Emits "OK" only after the whole submit succeeds and never completes; errors are shown here
    // and not passed on, and CountdownTimer cancellations are ignored silently.
    return Observable.create<String> {subscriber ->
      confirmDialog("提交作业", "上传后无法再次修改!", "提交", "取消").flatMap {
        endSpeaking()

        val req = SpeakableRecordRequest()
        req.setEndpoint()
        req.setHomeworkId(homework3.id)
        req.setEntries(entries)
        // spentTime must be set by then; the timer started in onSessionReady.
        req.setSpentTime(spentTime!!.toInt())

        // The raw audio goes with the request only when a cached recording exists; otherwise only
        // the entries and time are sent.
        val cachedRecordFile = resultStore!!.cachedRecordFile
        if (cachedRecordFile != null) {
          req.setRawAudio(cachedRecordFile)
        }

        this@HomeworkSpeakableActivity.request(req)
      }.flatMap {
        this@HomeworkSpeakableActivity.speakableRecord3 = it
        this@HomeworkSpeakableActivity.fetchHomeworkPaper()
      }.observeOn(AndroidSchedulers.mainThread()).subscribe({paperResult ->
        this@HomeworkSpeakableActivity.homeworkPaper = paperResult.homeworkPaper
        // The cached recording is deleted only when one exists, as the upload step allowed it to
        // be null.
        val cachedRecordFile = resultStore!!.cachedRecordFile
        if (cachedRecordFile != null) FileUtils.deletePath(cachedRecordFile.absolutePath)
        mixpanel.trackEvent("学生完成作业练习",  homework3, speakableRecord3, workathon3, homework3)
        this@HomeworkSpeakableActivity.dismissDialog()
        // Order matters: finishSpeaking needs speakableRecord3 from the upload, and the result
        // dialog opens last, over the evaluator panel.
        helper.postFinishedStudentWorkout()
        finishSpeaking()
        showSpeakableFinished(speakableRecord3, entries)
        subscriber.onNext("OK")
      }, {
        if (!CountdownTimer.isCancellation(it)) {
          showError(it)
        }
      })
    }
  }

  fun fetchHomeworkPaper(): Observable<HomeworkPaperItem> {
    // also returns the request itself once its endpoint and homework id are set, so request() gets
    // the configured object.
    return request(HomeworkPaperRequest().also {
      it.setEndpoint()
      it.setHomeworkId(this.homework3.id)
    })
  }
}
