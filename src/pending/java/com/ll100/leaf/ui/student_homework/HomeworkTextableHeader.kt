/*
 * Drives the header of a textable homework, which has a circular progress bar and a play-control
 * button as well as the courseware, publish, deadline, finished-time and spent-time lines. `init`
 * inflates the layout and then calls `resetProgress`, so the bar starts empty with the start icon.
 * Callers switch the button icon and feed playback fractions to `updateProgress`.
 * `bindFinishedPaper` writes the finished time and status, stores the paper's spent time and
 * re-renders it.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.support.percent.PercentRelativeLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import viewbinding.ViewBinder
import com.ll100.bang_talk.R
import com.ll100.leaf.util.DateFormatHelper
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.courseware.SpentTimeTrackable
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat

class HomeworkTextableHeader(context: Context, attrs: AttributeSet): PercentRelativeLayout(context, attrs), SpentTimeTrackable {

    val controlButton: ImageButton by ViewBinder.bindView(this, R.id.homework_textable_control)
    val progressBar: CircularProgressBar by ViewBinder.bindView(this, R.id.homework_textable_progress)
    val coursewareTextView: TextView by ViewBinder.bindView(this, R.id.homework_textable_courseware)
    val finishedTimeTextView: TextView by ViewBinder.bindView(this, R.id.homework_textable_finished_time)
    val publishedTimeTextView: TextView by ViewBinder.bindView(this, R.id.homework_textable_published_time)
    val spentTimeTextView: TextView by ViewBinder.bindView(this, R.id.homework_header_spent_time)
    val isFinishedTextView: TextView by ViewBinder.bindView(this, R.id.homework_header_is_finished)
    val textableDetailTextView: TextView by ViewBinder.bindView(this, R.id.homework_textable_detail)
    val deadlineAtTextView: TextView by ViewBinder.bindView(this, R.id.homework_textable_deadline_at)
    /**
     * While `spentTime` is null, `updateSpentTimeText` leaves the spent-time text untouched.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_text_common_header, this)
        // `resetProgress` needs the bound views, so it has to run after the inflation above.
        resetProgress()
    }

    fun resetProgress() {
        progressBar.progress = 0f
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showResumeButton() {
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPauseButton() {
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun updateProgress(progress: Double?) {
       // The progress is a fraction scaled to a percentage and truncated, so 0.456 becomes 45.6,
       // then 45, then 45f. A null argument throws.
       progressBar.progress = (progress!! * 100).toInt().toFloat()
    }

    fun bindWorkathon(workathon: Workathon, homework: Homework) {
        coursewareTextView.text = homework.courseware.name
        // The publish date is formatted as year, month and day, using a new formatter built with
        // the default locale on each call.
        publishedTimeTextView.text = "布置时间: ${SimpleDateFormat("yyyy年MM月dd日").format(workathon.publishedOn)}"
        if (workathon.deadlineAt != null) {
            deadlineAtTextView.text = "截止时间: " + DateFormatHelper.format(workathon.deadlineAt!!, DateFormatHelper.defaultPattern())
        } else {
            deadlineAtTextView.text = "截止时间: 无"
        }
    }

    override fun updateSpentTimeText() {
        val time = spentTime
        // Unlike the speakable header, a null time returns early rather than showing a "not
        // finished" text.
        if (time == null) return
        spentTimeTextView.text = DateFormatHelper.formatDuration(time)
    }

    fun updateFinishedStatus(homeworkPaper: HomeworkPaper) {
        // The finished status depends only on whether `finishedAt` is set.
        isFinishedTextView.text = if (homeworkPaper.finishedAt != null) "已完成" else "未完成"
    }

    fun hideProgressControls() {
        // `GONE` removes the button and the bar from layout as well as hiding them.
        controlButton.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    fun bindFinishedPaper(homeworkPaper: HomeworkPaper) {
        // The paper must already be finished; the `!!` throws if `finishedAt` is null.
        finishedTimeTextView.text = "完成时间: " + DateFormatHelper.format(homeworkPaper.finishedAt!!, DateFormatHelper.defaultPattern())
        updateFinishedStatus(homeworkPaper)
        // `spentTime` is assigned before `updateSpentTimeText` runs, because that method reads the
        // field.
        spentTime = homeworkPaper.spentTime
        updateSpentTimeText()
    }
}
