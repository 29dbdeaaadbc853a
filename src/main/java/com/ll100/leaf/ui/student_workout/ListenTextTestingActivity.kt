/*
 * Runs a listen-text homework: the student plays a media courseware, or reads it when there is no
 * media, and then submits. onSessionReady reads the courseware from the intent, starts the timer,
 * creates the player and calls setupPlayer. setupPlayer picks the audio panel or the reference
 * panel and loads the page through the JS bridge. Each submit button disables itself and calls
 * submitHomework, which posts the record, then refetches the homework detail and returns the
 * updated paper to the caller. On failure, a dialog either retries or runs setupPlayer again,
 * which re-enables the button.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.PlaybackRecord
import com.ll100.leaf.request.ListenTextRecordRequest
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.TimerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView

/**
 * 听课件做作业
 */
@Version(R.layout.activity_homework_listentext)
class ListenTextTestingActivity : BaseWorkoutActivity(), TimerView {
    /**
     * Assigned in onSessionReady before setupPlayer reads it.
     */
    lateinit var listenText: MediaCourseware
    /**
     * While this is null, onTick draws nothing and submitHomework's force-unwrap would throw.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    val textAudioPanel: ListenTextAudioPanel by bindView(R.id.homework_audio_submit_layout)
    val referenceSubmitPanel: TestableReferenceSection by bindView(R.id.homework_reference_submit_layout)
    /**
     * Created in onSessionReady; onPause and onDestroy read it, so they need that to have run.
     */
    lateinit var audioPlayer: AudioPlayer

    /**
     * seekable is force-unwrapped, and the only caller passes false. The JS init call starts only
     * after loadWithTimeout succeeds. On any error the activity shows the error and finishes.
     */
    private fun initPage(seekable: Boolean?) {
        bridgeView.loadWithTimeout().flatMap {
            val params = mapOf("content_html" to listenText.contentHtml, "seekable" to seekable!!)
            bridgeView.callJsForResult("unit_text_page.init", params)
        }.subscribe({
            dismissDialog()
        }, { error ->
            showErrorAndFinish(error)
        })
    }

    private fun setupPlayer() {
        // The flag is added again on every setupPlayer call and is never cleared here.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mediaUrl = listenText.mediaUrl
        // A null or blank mediaUrl switches to the reference panel, which has no player.
        if (!mediaUrl.isNullOrBlank()) {
            textAudioPanel.visibility = View.VISIBLE
            referenceSubmitPanel.visibility = View.GONE
            textAudioPanel.controlButton.isEnabled = true
            // The control button's click listener is set only inside the callback passed to bind.
            textAudioPanel.bind(mediaUrl, audioPlayer, bridgeView, true) {
                textAudioPanel.controlButton.setOnClickListener {
                    // Disabling the button on the first tap keeps a second tap from submitting
                    // twice; setupPlayer re-enables it after a failure.
                    textAudioPanel.controlButton.isEnabled = false
                    submitHomework()
                }
            }
        } else {
            textAudioPanel.visibility = View.GONE
            referenceSubmitPanel.visibility = View.VISIBLE
            referenceSubmitPanel.submitButton.isEnabled = true
            referenceSubmitPanel.submitButton.setOnClickListener {
                referenceSubmitPanel.submitButton.isEnabled = false
                submitHomework()
            }
        }
        // Runs on every setupPlayer call, including after a failed submit, so the page is
        // initialised again.
        initPage(false)
    }

    fun setSubmitResult(record: PlaybackRecord) {
    }

    private fun submitHomework() {
        showProgressDialog("提交中, 请稍后....")
        val request = ListenTextRecordRequest()
        request.setListenTextRecordsPath()
        request.setHomeworkId(homework.id)
        // spentTime is force-unwrapped and narrowed to Int; the played time is the player's
        // duration, not how long the student actually listened.
        request.setSpentTime(spentTime!!.toInt())
        request.setFinished(true)
        request.setPlayedTime(audioPlayer.duration)
        // flatMap chains the detail request after the record is posted, so the success value
        // carries the refreshed homeworkPaper.
        request(request).flatMap { record ->
            setSubmitResult(record)
            requestHomeworkDetail()
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ t ->
            dismissDialog()
            homeworkPaper = t.homeworkPaper
            // The timer stops only after a successful submit, so the time spent keeps counting
            // through retries.
            TimerView.TimerHelper.stopTimer(this)
            mixpanel.track("学生完成作业练习", listenText, workathon, homework)
            helper.postFinishedStudentWorkout()
            val intent = Intent()
            intent.putExtra("homeworkPaper", homeworkPaper)
            // The caller reads the updated paper from the "homeworkPaper" extra under
            // SUCCESS_CODE.
            setResult(ListenTextActivity.SUCCESS_CODE, intent)
            finish()
        }, { error ->
            dismissDialog()
            val message = errorMessageOf(error)
            // isEmpty yields true when the dialog completes without emitting, which counts as
            // giving up and restores the panels; otherwise the submit runs again. A dialog error
            // also restores the panels.
            confirmDialog("作业提交失败", "$message\n是否要重新提交?", "重新提交", "放弃")
                .isEmpty
                .subscribe({ declined -> if (declined) setupPlayer() else submitHomework() }, { setupPlayer() })
        })
    }

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        val extras = intent.extras
        // Throws if the activity starts without extras or without a serializable "listenText".
        listenText = extras!!.getSerializable("listenText") as MediaCourseware
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        coursewareNameTextView.text = listenText.name
        // The timer starts before the player exists and is not stopped by onPause.
        TimerView.TimerHelper.startTimer(this)

        audioPlayer = AudioPlayer()
        setupPlayer()
    }

    override fun onDestroy() {
        // The player is released before the superclass tears down the activity.
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun onTick() {
        if (spentTime == null) {
            return
        }
        spentTimerTextView.text = "已用时 ${DateFormatUtils.formatMinutesSeconds(spentTime!!)}"
    }

}
