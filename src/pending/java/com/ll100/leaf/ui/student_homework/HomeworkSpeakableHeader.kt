/*
 * Fills the header shown above a speakable homework from its workathon, homework, paper and
 * result. `init` inflates the layout into this view, and the `ViewBinder` delegates then find the
 * child views inside it. `bindPaper` stores the paper's spent time, writes the finished time,
 * refreshes the spent-time line and then hands the result to `bindResult`. The `spentTime` and
 * `spentTimeInterval` fields hold the `SpentTimeTrackable` state, and `updateSpentTimeText`
 * renders `spentTime`.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import viewbinding.ViewBinder
import com.ll100.bang_talk.R
import com.ll100.leaf.util.DateFormatHelper
import com.ll100.leaf.util.ResultFormatter
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkResult
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.courseware.SpentTimeTrackable
import io.reactivex.disposables.Disposable

class HomeworkSpeakableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs), SpentTimeTrackable {

    /**
     * Each view is looked up by id among the children that `init` inflates into this layout, so
     * none of them can be used until that inflation has run.
     */
    val finishedTimeTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_finished_time)
    val statusTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_status)
    val resultLinearLayout: LinearLayout by ViewBinder.bindView(this, R.id.homework_speakable_result_layout)
    val resultTagTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_result_tag)
    val resultValueTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_result_value)
    val coursewareTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_courseware)
    val spentTimeTextView: TextView by ViewBinder.bindView(this, R.id.homework_header_spent_time)
    val detailTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_detail_text)
    val dividerTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_divider)
    val textbookTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_textbook)
    val deadlineAtTextView: TextView by ViewBinder.bindView(this, R.id.homework_speakable_deadline_at)
    /**
     * `spentTime` null means no time has been recorded, and `updateSpentTimeText` then shows the
     * "not finished" text instead of a duration.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    init {
        // Passing `this` as the root attaches the layout's views as children of this header, which
        // is where the bound views are found.
        LayoutInflater.from(context).inflate(R.layout.homework_speakable_header, this)
    }

    fun bindWorkathon(workathon: Workathon, homework: Homework) {
        coursewareTextView.text = homework.courseware.name
        val deadlineAt = workathon.deadlineAt
        if (deadlineAt != null) {
            // A null deadline does not leave the line blank; the `else` branch writes an explicit
            // "none" value instead.
            deadlineAtTextView.text = "截止时间: " + DateFormatHelper.format(deadlineAt, DateFormatHelper.defaultPattern())
        } else {
            deadlineAtTextView.text = "截止时间: 无"
        }
    }

    fun bindPaper(paper: HomeworkPaper?, result: HomeworkResult?, courseware: Courseware) {
        if (paper != null) {
            // A null paper does not reset `spentTime`, so a value stored by an earlier call is
            // still shown.
            spentTime = paper.spentTime
            // A non-null paper must carry `finishedAt`; the `!!` throws if it is missing.
            finishedTimeTextView.text = "完成时间: " + DateFormatHelper.format(paper.finishedAt!!, DateFormatHelper.defaultPattern())
            // Once a paper is bound, the status line is hidden, and nothing in this class makes it
            // visible again.
            statusTextView.visibility = View.GONE
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        // This runs in both branches, so the spent-time line always matches whatever `spentTime`
        // holds after the branch.
        updateSpentTimeText()
        bindResult(result, courseware)
    }

    override fun updateSpentTimeText() {
        val time = spentTime
        if (time == null) {
            spentTimeTextView.text = "所用时间: 尚未完成"
        } else {
            spentTimeTextView.text = "所用时间: " + DateFormatHelper.formatDuration(time)
        }
    }

    fun bindResult(result: HomeworkResult?, courseware: Courseware) {
        if (result != null) {
            val standard = courseware.standard
            // `formatTag` turns the accuracy and the courseware's standard into a tag and a value,
            // destructured here, and the value is then formatted against the same standard.
            val (tag, value) = ResultFormatter.formatTag(result.accuracy, standard)
            resultTagTextView.text = tag
            resultValueTextView.text = ResultFormatter.formatValue(standard, value)
            // The result row is made visible only when a result exists; a null result leaves its
            // visibility as it was.
            resultLinearLayout.visibility = View.VISIBLE
        }
    }

    fun bindTextbook(type: String) {
        textbookTextView.text = type
        dividerTextView.text = "请跟读下面的语句"
    }
}
