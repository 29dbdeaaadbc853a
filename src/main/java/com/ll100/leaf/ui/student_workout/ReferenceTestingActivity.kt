/*
 * Shows one reference media block for a homework, lets the student watch, listen to or read it,
 * and records the time spent when they submit. onSessionReady reads the block from the intent,
 * starts the elapsed timer and creates the audio player. It then calls initPage, which loads the
 * web bridge page and picks the video, audio or plain submit panel by media type. Every submit
 * control leads to showSubmitDialog. Its confirm path sends the record request, reloads the
 * homework detail, stops the timer and hands the refreshed homework paper back to the caller as
 * the activity result.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.request.HomeworkReferenceRecordRequest
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.TimerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import java.util.HashMap

@Version(value = R.layout.activity_homework_do_reference)
class ReferenceTestingActivity : BaseWorkoutActivity(), TimerView {

    /**
     * Read from the intent extra "reference" in onSessionReady; initPage and the submit dialog
     * both read it, so neither may run before that assignment.
     */
    lateinit var reference: MediaBlock
    /**
     * Created in onSessionReady just before initPage, which calls stop on it first; onPause and
     * onDestroy also assume it has been created.
     */
    lateinit var audioPlayer: AudioPlayer
    private val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)
    private val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    private val bridgeView: JsBridgeView by bindView(R.id.homework_listen_text_bridge_view)
    private val textAudioPanel: ListenTextAudioPanel by bindView(R.id.homework_audio_submit_layout)
    private val referenceSubmitPanel: TestableReferenceSection by bindView(R.id.homework_reference_submit_layout)
    private val videoView: CommonVideoView by bindView(R.id.reference_video_view)

    private val disposables5 = CompositeDisposable()

    /**
     * Required by TimerView; onTick skips drawing while it is null, and the submit request forces
     * it non-null.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    private fun initPage() {
        audioPlayer.stop()
        // Keeps the display awake while the student watches or listens, since no touch may happen
        // for the whole length of the media.
        this@ReferenceTestingActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The JS init call runs only after the bridge page has loaded, and it receives the block
        // under the key "reference". Success closes the loading dialog, while any load, timeout or
        // init failure shows the error and closes the activity.
        bridgeView.loadWithTimeout()
                .flatMap {
                    val options = HashMap<String, Any>()
                    options["reference"] = reference
                    bridgeView.callJsForResult("reference_page.init", options)
                }
                .subscribe({
                    this@ReferenceTestingActivity.dismissDialog()
                }, {ex ->
                    this@ReferenceTestingActivity.showErrorAndFinish(ex)
                })

        // Each branch leaves one submit control: the reference panel button for video and other
        // types, or the audio panel's control button for audio.
        when (reference.mediaType) {
            MediaType2.video -> {
                videoView.visibility = View.VISIBLE
                // The !! means a video block must carry a media URL, otherwise this throws.
                videoView.playMedia(reference.mediaUrl!!)

                referenceSubmitPanel.visibility = View.VISIBLE
                referenceSubmitPanel.remindText.text = "请仔细阅读文章和视频，阅读完成后点击右边按钮"
                referenceSubmitPanel.submitButton.setOnClickListener {
                    // Disabling the panel before opening the dialog stops repeated taps from
                    // stacking several confirmation dialogs.
                    referenceSubmitPanel.isEnabled = false
                    showSubmitDialog()
                }
            }

            MediaType2.audio -> {
                textAudioPanel.visibility = View.VISIBLE
                referenceSubmitPanel.visibility = View.GONE

                // The submit handler is installed inside the callback passed to bind rather than
                // here, so submitting depends on bind invoking that callback.
                textAudioPanel.bind(reference.mediaUrl, audioPlayer, bridgeView, true) {
                    textAudioPanel.controlButton.setOnClickListener {
                        textAudioPanel.controlButton.isEnabled = false
                        showSubmitDialog()
                    }
                }
            }

            else -> {
                textAudioPanel.visibility = View.GONE
                referenceSubmitPanel.visibility = View.VISIBLE
                referenceSubmitPanel.submitButton.setOnClickListener {
                    referenceSubmitPanel.isEnabled = false
                    showSubmitDialog()
                }
            }
        }
    }

    /**
     * Timer callback; it leaves the text unchanged until spentTime has a value.
     */
    override fun onTick() {
        val time = spentTime
        if (time == null) {
            return
        }

        spentTimerTextView.text = "已用时 " + DateFormatUtils.formatMinutesSeconds(time)
    }


    fun showSubmitDialog() {
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so back or outside taps do not close it; only the confirm or cancel
        // button does.
        builder.setCancelable(false)
        builder.setMessage("是否提交作业？")
        builder.setPositiveButton("确定") { dialog, which ->
            this@ReferenceTestingActivity.mixpanel.track("学生开始作业练习", reference, workathon3, homework3, workathon3.clazz, homework3.schoolbook)

            val request = HomeworkReferenceRecordRequest()
            request.prepare()
            request.setHomeworkId(homework3.id)
            // spentTime!! throws if the timer has not produced a value yet, and toInt narrows the
            // Long for the request.
            request.setSpentTime(spentTime!!.toInt())
            // The homework detail is fetched only after the record request succeeds. observeOn
            // moves result handling to the main thread because it updates fields, stops the timer
            // and finishes the activity. On failure only an error is shown and the activity stays
            // open.
            this@ReferenceTestingActivity.request(request).flatMap {
                this@ReferenceTestingActivity.requestHomeworkDetail()
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ j ->
                this@ReferenceTestingActivity.homeworkPaper3 = j.homeworkPaper
                TimerView.TimerHelper.stopTimer(this@ReferenceTestingActivity)

                this@ReferenceTestingActivity.mixpanel.track("学生完成作业练习", reference, workathon3, homework3)
                helper.postFinishedStudentWorkout()
                val intent = Intent()
                intent.putExtra("homeworkPaper", this@ReferenceTestingActivity.homeworkPaper3)
                // The caller receives the refreshed paper under the extra "homeworkPaper" with
                // ReferenceActivity.resultCode.
                this@ReferenceTestingActivity.setResult(ReferenceActivity.resultCode, intent)
                this@ReferenceTestingActivity.finish()
            }, {ex ->
                this@ReferenceTestingActivity.showError(ex)
            })
        }
        builder.setNegativeButton("取消", DismissListener)
        showBuilderDialog(builder)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // Must run before anything else reads reference; a missing extras bundle throws at the !!.
        reference = intent.extras!!.getSerializable("reference") as MediaBlock

        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        coursewareNameTextView.text = reference.name
        // The timer starts before the page loads, so the recorded time includes loading.
        TimerView.TimerHelper.startTimer(this)

        // Created before initPage because initPage stops it immediately.
        audioPlayer = AudioPlayer()
        initPage()
    }

    override fun onDestroy() {
        // Subscriptions are dropped and the player released before the base class tears the
        // activity down.
        disposables5.dispose()
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Pausing here keeps audio from playing while the activity is hidden.
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Cancel listener that does nothing itself; the AlertDialog closes on its own when a button is
     * tapped.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }
}
