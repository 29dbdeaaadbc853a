/*
 * Shows the header of a speaking homework: courseware name, deadline, textbook, finish time, time
 * spent and result. It implements SpentTimeHolder by holding spentTime and a timer Disposable as
 * fields and rendering spentTime into a label. bindWorkathon fills the name and deadline.
 * bindRecord takes the finished paper, if there is one, to set spentTime and the finish time and
 * to hide the start button. It then renders the time and calls bindResult, which reveals the
 * result row only when a record exists.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.data.model.Homework
import com.ll100.leaf.data.model.HomeworkPaper
import com.ll100.leaf.data.model.Workathon
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.utils.ResultFormatter
import com.ll100.leaf.utils.TimeFormatter
import io.reactivex.disposables.Disposable
import viewbinding.bindView

class HomeworkSpeakableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs), com.ll100.leaf.utils.SpentTimeHolder {
    /**
     * Null means no finished paper has been bound, and renderSpentTime then shows the not-finished
     * text.
     */
    override var spentTime: Long? = null
    /**
     * It is held to meet the SpentTimeHolder contract; nothing in this class assigns it.
     */
    override var spentTimeInterval: Disposable? = null

    val coursewareTextView: TextView by bindView(R.id.homework_speakable_courseware)
    val deadlineAtTextView: TextView by bindView(R.id.homework_speakable_deadline_at)
    val textbookTextView: TextView by bindView(R.id.homework_speakable_textbook)
    val finishedTimeTextView: TextView by bindView(R.id.homework_speakable_finished_time)
    val spentTimeTextView: TextView by bindView(R.id.homework_header_spent_time)
    val startButton: Button by bindView(R.id.homework_speakable_start_button)

    val resultLinearLayout: LinearLayout by bindView(R.id.homework_speakable_result_layout)
    val resultTagTextView: TextView by bindView(R.id.homework_speakable_result_tag)
    val resultValueTextView: TextView by bindView(R.id.homework_speakable_result_value)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.homework_speakable_header, this)
    }

    /**
     * Delegates entirely to the interface's default implementation.
     */
    override fun updateSpentTime() {
        super.updateSpentTime()
    }

    override fun renderSpentTime() {
        if (spentTime == null) {
            spentTimeTextView.text = "所用时间: 尚未完成"
            return
        }
        // spentTime is a mutable var, so smart-casting does not apply after the check and the !!
        // is needed.
        spentTimeTextView.text = "所用时间: ${TimeFormatter.toSpendTimeDisplayText(spentTime!!)}"
    }

    fun bindWorkathon(workathon: Workathon, homework: Homework) {
        coursewareTextView.text = homework.coursewareName

        // A missing deadline shows a placeholder instead of a formatted date.
        if (workathon.deadlineAt != null) {
            deadlineAtTextView.text = "截止时间: ${TimeFormatter.toLocalDateTimeDisplayText(workathon.deadlineAt!!, TimeFormatter.dateTimePattern())}"
        } else {
            deadlineAtTextView.text = "截止时间: 无"
        }
    }

    fun bindRecord(homeworkPaper: HomeworkPaper?, speakableRecord: SpeakableRecord?, courseware: Courseware) {
        // A present paper counts as finished: its finishedAt must be non-null, and the start
        // button is hidden. Without a paper, spentTime and the button's visibility are left
        // unchanged.
        if (homeworkPaper != null) {
            spentTime = homeworkPaper.spentTime
            finishedTimeTextView.text = "完成时间: ${TimeFormatter.toLocalDateTimeDisplayText(homeworkPaper.finishedAt!!, TimeFormatter.dateTimePattern())}"
            startButton.visibility = View.GONE
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }

        // This runs after the branch so the label shows the spentTime just set, or the
        // not-finished text when none was set.
        renderSpentTime()
        bindResult(speakableRecord, courseware)
    }

    fun bindResult(speakableRecord: SpeakableRecord?, courseware: Courseware) {
        // Without a record the result row is left unchanged.
        if (speakableRecord == null) return

        val standard = courseware.standard
        // formatAccuracy returns a pair: first is the tag text, and second is the score text,
        // which is formatted again against the same standard for the value label.
        val result = ResultFormatter.formatAccuracy(speakableRecord.accuracy, standard)
        resultTagTextView.text = result.first

        val scoreText = result.second
        resultValueTextView.text = ResultFormatter.toDisplayText(standard, scoreText)

        resultLinearLayout.visibility = View.VISIBLE
    }

    fun setTextbook(type: String) {
        textbookTextView.text = type
    }

}
