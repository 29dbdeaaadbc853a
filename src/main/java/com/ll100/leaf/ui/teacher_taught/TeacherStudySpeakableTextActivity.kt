/*
 * Runs a timed self-study speaking practice for one courseware and uploads the result.
 * onSessionReady reads the courseware and schoolbook extras, starts the spent-time timer and loads
 * records. Once loading succeeds, reloadRecords builds the result store and the playback panel.
 * When the upload in loadRepeatText is confirmed, it stops the timer and uploads the entries, the
 * spent time and any cached audio. It then stores the returned record in evaluationState and
 * leaves through onBackPressed, which hands that record back to the caller as the activity result.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.speakable.PlaybackView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.TimerView
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.request.SpeakableRecordCreateRequest
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus

@Version(R.layout.activity_teacher_study_speakable_text)
abstract class TeacherStudySpeakableTextActivity : SpeakableActivity(), TimerView {

    /**
     * Passed to setResult as the result code when a record is returned, so the caller can match on
     * it.
     */
    companion object {
        val requestCode = 201
    }

    val coursewareNameTextView by bindView<TextView>(R.id.courseware_name_text)
    val spentTimerTextView by bindView<TextView>(R.id.spent_timer_text)
    val panelViewContainer by bindView<RelativeLayout>(R.id.study_repeat_text_monitor_container)
    val bridgeView by bindView<JsBridgeView>(R.id.study_repeat_text_webview)

    override fun getPanelLayout() = panelViewContainer

    override fun getBridgeView3() = bridgeView

    lateinit var panelView: PlaybackView

    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    override lateinit var scoreType: ScoreType

    override fun onTick() {
        // Nothing is shown until spentTime has a value; after that, each tick rewrites the label
        // with minutes and seconds.
        val _spentTime = spentTime ?: return
        spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinutesSeconds(_spentTime)}"
    }

    override fun observeTesting(): Observable<Boolean> {
        // Logs the start of self-study with the current schoolbook and courseware, then always
        // emits false.
        mixpanel.track("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(fragment: Bundle?) {
        super.onSessionReady(fragment)
        showProgressDialog("正在载入内容...")

        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        val intent = intent

        // Both extras must be present and of these types, or the cast throws. They are stored
        // before scoreType and the name label read courseware.
        val courseware = intent.getSerializableExtra("courseware") as Courseware
        this.courseware = courseware
        val schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        this.schoolbook = schoolbook

        scoreType = courseware.standard

        TimerView.TimerHelper.startTimer(this)

        coursewareNameTextView.text = courseware.name
        loadRecordsOnStart()
        initSpeechComponents()
    }

    /**
     * Subclasses may replace this. The default waits for createLoadObservable, continues on the
     * main thread and closes the screen with an error if loading fails.
     */
    protected open fun loadRecordsOnStart() {
        createLoadObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    reloadRecords()
                },
                {
                    showErrorAndFinish(it)
                }
            )
    }

    private fun reloadRecords() {
        requestPermissionsAndInit(true)

        val items = ArrayList<PronunciationRecord>()

        initRepeatTextPage(items, true).subscribe(
            {
                // resultStore is created here, after the page loads, and loadRepeatText later
                // dereferences it with !!, so an upload before this point would throw. The loading
                // dialog opened in onSessionReady is dismissed only on this success path; on
                // failure the error handler closes the screen instead.
                resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
                dismissDialog()
                resetSpeakable()
            }, {
                showErrorAndFinish(it)
            }
        )
    }

    override fun resetSpeakable() {
        // Each reset builds a fresh PlaybackView and shows it in place of the previous panel.
        panelView = PlaybackView(this)
        showPanel(panelView)
    }

    override fun loadRepeatText(entries: List<PronunciationRecord>): Observable<String> {
        return Observable.create<String> { subscriber ->
            confirmDialog("提交自学记录", "上传后可继续练习!", "提交", "取消").flatMap {
                // The spent-time timer stops before the upload starts, so the uploaded spentTime no
                // longer changes.
                TimerView.TimerHelper.stopTimer(this)
                showProgressDialog("提交中.....")

                val request = SpeakableRecordCreateRequest()
                request.prepare()
                request.setSpeakableTextId(courseware.id)
                request.setEntries(entries)
                // Audio is attached only when the store has a cached recording. spentTime must
                // already be set, or the !! throws.
                resultStore!!.cachedRecordFile?.also(request::setAudio)
                request.setSpentTime(spentTime!!.toInt())
                val response = request(request)
                return@flatMap response
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { speakableRecord ->
                    dismissDialog()

                    // The record is stored before onBackPressed so that the result intent carries
                    // it.
                    evaluationState = speakableRecord
                    onBackPressed()
                    subscriber.onNext("OK")
                },
                {
                    dismissDialog()
                    // Errors are handled inside this method and are not passed on to the
                    // subscriber; cancellations are dropped without a message.
                    if (!CountdownTimer.isCancellation(it)) {
                        showError(it)
                    }
                }
            )
        }
    }


    override fun onBackPressed() {
        val speakableRecord = evaluationState
        // Without a stored record no result is set, and the activity closes with the default
        // result.
        if (speakableRecord != null) {
            val data = Intent().also {
                it.putExtra("speakableRecord", speakableRecord)
            }

            setResult(requestCode, data)
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        // Playback is paused whenever the screen leaves the foreground.
        audioPlayer.pause()
        super.onPause()
    }
}
