/*
 * Header for a speaking homework, showing the courseware name, deadline, textbook, finish time,
 * time spent and a graded result. bindWorkathon fills the name and deadline. bindFinished records
 * spentTime from a finished paper, renders it at once through onTick and hands the recording to
 * bindResult. bindResult turns the recording's accuracy into a grade under the courseware's
 * scoring standard. The view also implements TimerView, whose two state fields live here.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.TimerView

import io.reactivex.disposables.Disposable

class HomeworkSpeakableHeader constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), TimerView {
    /**
     * Null means no finished paper has been bound; onTick then shows the not-finished text.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_speakable_header, this)
    }

    val finishedTimeTextView: TextView
        get() = findViewById(R.id.homework_speakable_finished_time)!!

    val resultLinearLayout: LinearLayout
        get() = findViewById(R.id.homework_speakable_result_layout)!!

    val resultTagTextView: TextView
        get() = findViewById(R.id.homework_speakable_result_tag)!!

    val resultValueTextView: TextView
        get() = findViewById(R.id.homework_speakable_result_value)!!

    val coursewareTextView: TextView
        get() = findViewById(R.id.homework_speakable_courseware)!!

    val spentTimeTextView: TextView
        get() = findViewById(R.id.homework_header_spent_time)!!

    val textbookTextView: TextView
        get() = findViewById(R.id.homework_speakable_textbook)!!

    val deadlineAtTextView: TextView
        get() = findViewById(R.id.homework_speakable_deadline_at)!!

    val startButton: Button
        get() = findViewById(R.id.homework_speakable_start_button)!!

    /**
     * Renders spentTime as minutes and seconds, or the not-finished text while it is null.
     */
    override fun onTick() {
        if (spentTime === null) {
            spentTimeTextView.text = "所用时间: 尚未完成"
        } else {
            spentTimeTextView.text = "所用时间: " + DateFormatUtils.formatMinutesSeconds(spentTime!!)
        }
    }

    fun bindWorkathon(workathon: Workathon, homework: Courseware) {
        coursewareTextView.text = homework.coursewareName

        // A workathon without a deadline shows "无" (none) rather than leaving the label blank.
        if (workathon.deadlineAt != null) {
            deadlineAtTextView.text = "截止时间: " + DateFormatUtils.formatDateLocalized(
                workathon.deadlineAt!!,
                DateFormatUtils.dateTimeMinutePattern
            )
        } else {
            deadlineAtTextView.text = "截止时间: 无"
        }
    }

    /**
     * A non-null paper counts as finished and must carry finishedAt, or the !! throws.
     */
    fun bindFinished(homeworkPaper: HomeworkPaper?, paperRecording: PaperRecording?, courseware: Courseware2) {
        if (homeworkPaper != null) {
            spentTime = homeworkPaper.spentTime
            finishedTimeTextView.text = "完成时间: " + DateFormatUtils.formatDateLocalized(homeworkPaper.finishedAt!!, DateFormatUtils.dateTimeMinutePattern)
            // The start button is only ever hidden here; nothing in this view shows it again.
            startButton.visibility = GONE
        } else {
            // spentTime is not cleared on this path, so a value from an earlier bind would still
            // be shown.
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        // Called directly so the spent-time label is right without waiting for a timer tick.
        onTick()
        bindResult(paperRecording, courseware)
    }

    fun bindResult(paperRecording: PaperRecording?, courseware: Courseware2) {
        // Without a recording the result row is left untouched.
        if (paperRecording == null) return
        val scoreType = courseware.standard
        // The grade depends on both the accuracy and the courseware's standard, so the same
        // accuracy can display differently under another standard.
        val grade = ScoreFormatter.gradeFor(paperRecording.accuracy, scoreType)
        resultTagTextView.setText(scoreType.label())
        resultValueTextView.setText(ScoreFormatter.formatScore(scoreType, grade))
        resultLinearLayout.visibility = VISIBLE
    }

    fun setTextbook(type: String) {
        textbookTextView.text = type
    }

}
