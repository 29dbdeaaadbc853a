/*
 * Hosts a speaking-homework screen whose subclasses supply the loading steps, and it shows either
 * a finished evaluation or a blank playback state. onSessionReady reads the homework, workathon
 * and optional paper from the intent, then builds the AnswerStatusChecker and takes the score type
 * from the homework. submitOrConfirm uses that checker to choose a path. When it reports not
 * finished, the screen waits only for the load observable and then goes to
 * submitWithoutCourseware. Otherwise it zips the load with the submitted-recordings request to
 * fill evaluationState, and then calls submitSpeakable, which renders the finished header and an
 * AudioEvaluatorView.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorView
import com.ll100.leaf.ui.common.speakable.PlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.HomeworkPaperSubmittedRecordsRequest
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView
import timber.log.Timber

@Version(R.layout.activity_teacher_homework_speakable_header)
abstract class HomeworkSpeakableActivity : SpeakableActivity(), DialogHost {
  private val vipWarningViewDelegate = bindView<VipWarningView>(R.id.homework_speakable_vip_warning)
  val vipWarningView by vipWarningViewDelegate

  private val headerViewDelegate = bindView<HomeworkSpeakableHeader>(R.id.homework_speakable_text_header)
  val headerView by headerViewDelegate

  private val panelViewContainerDelegate = bindView<RelativeLayout>(R.id.homework_repeat_text_monitor_container)
  val panelViewContainer by panelViewContainerDelegate
  /**
   * Gives the superclass the bound container as the panel layout.
   */
  override fun getPanelLayout() = panelViewContainer

  private val bridgeViewDelegate = bindView<JsBridgeView>(R.id.homework_repeat_text_webview)
  val bridgeView by bridgeViewDelegate
  override fun getBridgeView3() = bridgeView

  /**
   * Set only in resetSpeakable, so reading it before the first reset throws
   * UninitializedPropertyAccessException.
   */
  lateinit var panelView: PlaybackView
  /**
   * Stays null when the intent has no paper extra, and fetchRepeatTextRecord dereferences it with
   * !!, so the finished path needs a paper.
   */
  open var homeworkPaper: HomeworkPaper? = null
  open lateinit var homework: Homework
  open lateinit var workathon: Workathon
  lateinit var helper: AnswerStatusChecker
  override lateinit var scoreType: ScoreType

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    // This dialog is closed by dismissDialog in the success callbacks of submitSpeakable and
    // submitWithoutCourseware.
    showProgressDialog("正在载入内容...")
    account = requireAccount()

    val bundle = intent
    // A hard cast, so a missing "homework" or "workathon" extra throws here; the paper below uses
    // as? and may be null.
    homework = bundle.getSerializableExtra("homework") as Homework
    workathon = bundle.getSerializableExtra("workathon") as Workathon
    homeworkPaper = bundle.getSerializableExtra("homeworkPaper") as? HomeworkPaper
    schoolbook = homework.schoolbook
    // Built after the extras are read, and scoreType below comes from homework, so this order must
    // be kept.
    helper = AnswerStatusChecker(this)
    scoreType = homework.coursewareStandard
    Timber.d("Homework: %s", homework.id)
  }

  fun submitSpeakable() {
    // Once results are shown, the screen no longer needs to stay awake.
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    headerView.bindFinished(questionModel, evaluationState, courseware)
    // Needs evaluationState to be set first, which the zip in submitOrConfirm does before it calls
    // this method.
    initRepeatTextPage(evaluationState!!.entries, true).subscribe({
      val audioEvaluateFragment = AudioEvaluatorView(this)
      showPanel(audioEvaluateFragment)
      dismissDialog()
    }, { e ->
      showErrorAndFinish(e)
    })
  }

  protected fun submitWithoutCourseware() {
    // With no courseware, the header gets no question model or evaluation, and the page is built
    // from an empty entry list.
    headerView.bindFinished(null, null, courseware)
    initRepeatTextPage(ArrayList(), true).subscribe({
      // Without courseware no entries are evaluated, so the result is built only from the item
      // count and the recording directory.
      resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
      dismissDialog()
      resetSpeakable()
    }, { e ->
      showErrorAndFinish(e)
    })
  }

  fun createReadyObservable(): Observable<String> {
    // Emits one "OK" delivered on the main thread.
    return Observable.just("OK").observeOn(AndroidSchedulers.mainThread())
  }

  protected open fun submitOrConfirm() {
    // Gets the same not-finished flag that chooses the branch below.
    requestPermissionsAndInit(helper.isNotFinished)
    if (helper.isNotFinished) {
      createLoadObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
        submitWithoutCourseware()
      }, { e ->
        showErrorAndFinish(e)
      })
    }
    else {
      // The zip waits for both the load and the recordings. Its combined value is thrown away, and
      // its only effect is storing the recording as evaluationState before submitSpeakable runs on
      // the main thread.
      Observable.zip(createLoadObservable(), fetchRepeatTextRecord(), BiFunction<String, PaperRecording, Any> { loadingString, repeatTextRecord ->
        this.evaluationState = repeatTextRecord
        return@BiFunction "OK"
      }).observeOn(AndroidSchedulers.mainThread()).subscribe({
        submitSpeakable()
      }, { e ->
        showErrorAndFinish(e)
      })
    }
  }

  protected open fun fetchRepeatTextRecord(): Observable<PaperRecording> {
    val apiRequest = HomeworkPaperSubmittedRecordsRequest()
    apiRequest.submittedRecordsPath()
    // Throws NullPointerException if no homeworkPaper was passed in the intent.
    apiRequest.setHomeworkPaperId(homeworkPaper!!.id)
    return request(apiRequest)
  }

  override fun loadRepeatText(entries: List<PronunciationRecord>): Observable<String> {
    // Ignores the entries and emits one "OK".
    return Observable.just("OK")
  }

  private fun hideVipWarning() {
    vipWarningView.visibility = View.GONE
  }

  override fun resetSpeakable() {
    // Each reset creates a fresh PlaybackView rather than reusing the earlier one.
    panelView = PlaybackView(this)
    showPanel(panelView)
    hideVipWarning()
  }

  override fun initSpeechComponents() {
    super.initSpeechComponents()
    headerView.bindWorkathon(workathon, homework)
  }

  override val questionModel: HomeworkPaper?
    get() {
      return homeworkPaper
    }

  val speakableConfig: ScoreType
    get() {
      return scoreType
    }

  /**
   * Emits a single false.
   */
  override fun observeTesting(): Observable<Boolean> {
    return Observable.just(false)
  }
}
