/*
 * Shows a homework paper's deadline, finish time, time spent and score in a header view that
 * inflates its own layout into itself. Callers pass model objects, and each method writes only the
 * text views it owns. showSubmission is the combined entry point: it writes the finish and spent
 * time through showFinishedAndSpentTime, then the score or a "未完成" status through
 * showAnswerResult. fillResult is a separate path that takes the score standard from the paper
 * instead of from a parameter. The result layout is made visible only when a score is written.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.support.percent.PercentRelativeLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import viewbinding.bindView

/**
 * The two-argument constructor needs a non-null AttributeSet, so the view is built by layout
 * inflation or by a caller that supplies attributes.
 */
class HomeworkTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {
    /**
     * These child views exist only after the init block has inflated the layout into this view.
     */
    val deadlineAtTextView: TextView by bindView(R.id.homework_test_paper_header_deadline_at)
    val spentTimeTextView: TextView by bindView(R.id.homework_test_paper_header_spent_time)
    val finishedTimeTextView: TextView by bindView(R.id.homework_test_paper_header_finished_time)
    val detailShowTextView: TextView by bindView(R.id.homework_test_paper_header_show_detail)
    val resultLinearLayout: LinearLayout by bindView(R.id.homework_test_paper_result_layout)
    val resultTagTextView: TextView by bindView(R.id.homework_test_paper_result_tag)
    val resultValueTextView: TextView by bindView(R.id.homework_test_paper_result_value)
    val statusTextView: TextView by bindView(R.id.homework_status_text)

    init {
        // Passing this as the root attaches the layout's children directly under this
        // PercentRelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.homework_test_paper_header, this)
    }

    /**
     * The grade comes from the record's accuracy under the paper's own standard, and the same
     * standard gives both the label and the number format. Unlike showAnswerResult, this method
     * leaves statusTextView as it is.
     */
    fun fillResult(answerSheet: HomeworkRecord, testPaper: Paper) {
        val standard = testPaper.standard
        val score = ScoreFormatter.gradeFor(answerSheet.accuracy, standard)
        resultTagTextView.text = standard.label()
        resultValueTextView.text = ScoreFormatter.formatScore(standard, score)
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun showDeadline(workathon: Workathon) {
        // deadlineAt is force-unwrapped, so a workathon without a deadline throws here.
        deadlineAtTextView.text = "截止时间: " + DateFormatUtils.formatDateLocalized(workathon.deadlineAt!!, DateFormatUtils.dateTimeMinutePattern)
    }

    /**
     * A null paper writes "尚未完成" on both lines, so a missing paper and an unfinished one look the
     * same.
     */
    fun showFinishedAndSpentTime(homeworkPaper: HomeworkPaper?) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text = "完成时间: " + (
                homeworkPaper.finishedAt?.let { DateFormatUtils.formatDateLocalized(it, DateFormatUtils.dateTimeMinutePattern) }
                    ?: "尚未完成")
            // Spent time is written even when finishedAt is null.
            spentTimeTextView.text = "所用时间: " + DateFormatUtils.formatMinutesSeconds(homeworkPaper.spentTime)
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    fun showSubmission(homeworkPaper: HomeworkPaper?, recording: PaperRecording?, standard: ScoreType) {
        if (homeworkPaper != null) {
            // A present homeworkPaper with a null finishedAt shows "尚未完成".
            finishedTimeTextView.text = "完成时间: " + (
                homeworkPaper.finishedAt?.let { DateFormatUtils.formatDateLocalized(it, DateFormatUtils.dateTimeMinutePattern) }
                    ?: "尚未完成")
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }

        // Runs after the branch above and writes finishedTimeTextView again, so its text wins; a
        // null finishedAt then shows "尚未完成" here as well.
        showFinishedAndSpentTime(homeworkPaper)
        // The score standard comes from the caller, not from a paper.
        showAnswerResult(recording, standard)
    }

    /**
     * A null recording shows the "未完成" status and does not touch the result views.
     */
    fun showAnswerResult(recording: PaperRecording?, standard: ScoreType) {
        if (recording != null) {
            val score = ScoreFormatter.gradeFor(recording.accuracy, standard)
            resultTagTextView.text = standard.label()
            resultValueTextView.text = ScoreFormatter.formatScore(standard, score)
            resultLinearLayout.visibility = View.VISIBLE
            // The status text is hidden only when a score is shown.
            statusTextView.visibility = View.GONE
        } else {
            statusTextView.visibility = View.VISIBLE
            statusTextView.text = "未完成"
        }
    }
}
