/*
 * Runs a self-study speaking practice for one courseware. onSessionReady reads the courseware and
 * schoolbook extras, starts the spent-time timer and calls loadPracticeState, which shows the
 * retry panel if createLoadObservable leaves an evaluationState, or otherwise resets to a fresh
 * practice. loadRepeatText asks for confirmation, stops the timer and submits the entries, the
 * cached m4a file if any, and the spent time; the response becomes evaluationState. On leaving,
 * evaluationState goes back to the caller under the companion's result code. courseware,
 * schoolbook, evaluationState and resultStore are inherited fields shared by these paths.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.request.SubmitSpeakableRecordRequest
import com.ll100.leaf.ui.common.speakable.AudioEvaluatorView
import com.ll100.leaf.ui.common.speakable.EvaluatorView
import com.ll100.leaf.ui.common.speakable.PlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.TimerView
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus

@app.metadata.Version(R.layout.activity_study_speakable_text)
abstract class StudySpeakableTextActivity : SpeakableActivity(), TimerView {
    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
    /**
     * Null until the timer sets it; onTick skips updates while null, but loadRepeatText reads it
     * with !!.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null
    val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)
    internal lateinit var panelView: PlaybackView
    val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)

    override fun getPanelLayout() = panelViewContainer

    override fun getBridgeView3() = bridgeView

    override lateinit var scoreType: ScoreType

    // 控制是否可以评测
    override fun isSpeakingEnabled(): Boolean {
        // This runs on each check, so the parent reminder dialog can appear every time an
        // unsubscribed user tries to speak.
        val userSubscribed = account.subscribed(courseware.ticketCode)
        if (!userSubscribed) {
            ParentReminderDialog(this, currentUser, account, courseware.ticketCode).show()
        }
        return userSubscribed
    }

    /**
     * Each call logs the start event with the schoolbook and courseware and emits only false.
     */
    override fun observeTesting(): Observable<Boolean> {
        mixpanel.trackWithProps("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // This dialog is dismissed by loadPracticeState's doFinally or by the later callbacks.
        showProgressDialog("正在载入内容...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        val intent = getIntent()
        // Both casts throw if the extra is missing or of another type, and courseware must be set
        // before its name and ticketCode are read below.
        courseware = intent.getSerializableExtra("courseware") as Courseware
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        // The spent-time timer starts before the name text is set and before loading starts, so
        // loading time counts toward spentTime.
        TimerView.TimerHelper.startTimer(this)
        testing = true
        coursewareNameTextView.text = courseware.name

        loadPracticeState()
        initSpeechComponents()
    }

    fun showRetryPanel() {
        // The screen may sleep again once results are shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Callers reach this only after evaluationState is set, either by the load or by a
        // submission.
        val evaluationState = this.evaluationState!!
        // The stored entries are passed so earlier results appear, along with whether the
        // ticketCode is subscribed.
        initRepeatTextPage(evaluationState.entries, account.subscribed(courseware.ticketCode))
            .subscribe(
                Consumer { m ->
                    dismissDialog()
                    // A fresh evaluator panel replaces the current one, and its right button
                    // becomes a retry that starts the practice over.
                    val evaluatorView: EvaluatorView = AudioEvaluatorView(this)
                    val retryButton = evaluatorView.evaluatorRightButton
                    evaluatorView.showText(retryButton, "重新答题")
                    retryButton.setOnClickListener { v ->
                        restartPractice()
                    }
                    showPanel(evaluatorView)
                },
                Consumer { e ->
                    showErrorAndFinish(e)
                }
            )
    }

    protected fun restartPractice() {
        this.requestPermissionsAndInit(true)
        // An empty entry list clears the page before a new attempt.
        initRepeatTextPage(ArrayList<PronunciationRecord>(), account.subscribed(courseware.ticketCode))
            .subscribe(
                Consumer {
                    // A new result store sized by itemCount in the user's recording folder
                    // replaces the old one, so a previously cached record file is no longer
                    // referenced.
                    resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
                    dismissDialog()
                    resetSpeakable()
                },
                Consumer { e ->
                    showErrorAndFinish(e)
                }
            )
    }

    open protected fun loadPracticeState() {
        // Whichever branch runs, doFinally dismisses the loading dialog, and results are handled
        // on the main thread because they update views.
        createLoadObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { this.dismissDialog() })
            .subscribe(
                Consumer {
                    // A student with a saved record sees the retry panel, while a first attempt
                    // goes straight to a fresh practice.
                    if (this.evaluationState != null) {
                        showRetryPanel()
                    } else {
                        restartPractice()
                    }
                },
                Consumer { e ->
                    showErrorAndFinish(e)
                }
            )
    }

    override fun onTick() {
        // Shows spentTime through formatMinutesSeconds after the prefix.
        val seconds = spentTime ?: return
        spentTimerTextView.text = "已用时 " + DateFormatUtils.formatMinutesSeconds(seconds)
    }

    override fun loadRepeatText(entries: List<PronunciationRecord>): Observable<String> {
        // The returned Observable emits "OK" once, only after a successful submission, and never
        // completes; cancelling or failing emits nothing.
        return Observable.create(ObservableOnSubscribe { dispatcher ->
            confirmDialog("提交自学记录", "上传后可继续练习!", "提交", "取消")
                .flatMap(
                    Function { v ->
                        TimerView.TimerHelper.stopTimer(this)
                        val request = SubmitSpeakableRecordRequest()

                        request.useRecordsPath()
                        request.setSpeakableTextId(courseware.id)
                        request.addSpeakableEntries(entries)
                        // resultStore must already be set by restartPractice, or this throws.
                        val resultStore = this.resultStore!!
                        val cachedRecordFile = resultStore.cachedRecordFile
                        if (cachedRecordFile != null) {
                            request.addM4aFile(cachedRecordFile)
                        }
                        // The Long spentTime is narrowed to Int for the request.
                        request.setSpentTime(spentTime!!.toInt())

                        this.request(request)
                    }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { m ->
                        evaluationState = m

                        showRetryPanel()
                        mixpanel.trackWithProps("学生完成自学练习", schoolbook, courseware, m)
                        dismissDialog()
                        onBackPressed()
                        dispatcher.onNext("OK")
                    },
                    Consumer { e ->
                        if (!CountdownTimer.isCancellation(e)) {
                            // Errors that CountdownTimer.isCancellation recognizes are dropped
                            // silently; only other errors are shown.
                            showError(e)
                        }
                    }
                )
        })
    }

    override fun onBackPressed() {
        // With no evaluationState, no result is set, so the caller gets the default result.
        if (evaluationState != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", evaluationState)
            setResult(resultCode, intent)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        // Audio is paused before super.onPause so playback stops as soon as the screen loses
        // focus.
        audioPlayer.pause()
        super.onPause()
    }

    override fun resetSpeakable() {
        // Each reset builds a new PlaybackView, and this is where the lateinit panelView is first
        // assigned.
        panelView = PlaybackView(this)
        showPanel(panelView)
    }

    companion object {
        /**
         * Nothing shown changes this value, so callers read 106 through getResultCodeValue to
         * match the result set in onBackPressed.
         */
        private var resultCode: Int = 106

        fun getResultCodeValue() : Int {
            return resultCode
        }
    }
}
