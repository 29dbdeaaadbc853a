/*
 * Header for a student's homework test paper. The constructor inflates homework_test_paper_header
 * into this layout, and each view property is bound to one child by its id. Callers fill the
 * header through the bind methods. One sets the courseware name, deadline and optional partition
 * name. Others write the finish and spent times, showing 尚未完成 (not finished) where a paper or its
 * finish time is null. The result methods classify an accuracy against a standard with
 * ResultFormatter and reveal the result row. Nothing shown here hides that row again.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.homework.model.Workathon
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.ResultFormatter
import com.ll100.leaf.utils.TimeFormatter
import f.a_2

class HomeworkTestPaperHeader : PercentRelativeLayout {

    val resultLinearLayout: LinearLayout by a_2.a(this, R.id.homework_test_paper_result_layout)
    val spentTimeTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_spent_time)
    val deadlineAtTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_deadline_at)
    val resultTagTextView: TextView by a_2.a(this, R.id.homework_test_paper_result_tag)
    val resultValueTextView: TextView by a_2.a(this, R.id.homework_test_paper_result_value)
    val finishedTimeTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_finished_time)
    val startButton: Button by a_2.a(this, R.id.homework_test_paper_header_start_button)
    val statusTextView: TextView by a_2.a(this, R.id.homework_status_text)
    val partNameTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_part_name)
    val courseTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_courseware)
    val detailShowTextView: TextView by a_2.a(this, R.id.homework_test_paper_header_show_detail)

    /**
     * This is the only constructor, so the header can only be built with attributes, as when
     * inflated from XML. Inflating with this as root attaches the children before any property is
     * read.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.homework_test_paper_header, this)
    }

    fun bindWorkathon(workathon: Workathon, homework: Homework) {
        // The course row always shows the homework's courseware name, whatever courseware a later
        // bind receives.
        courseTextView.text = homework.courseware.name
        // A workathon without a deadline shows no deadline time here.
        deadlineAtTextView.text = "截止时间: ${ if(workathon.deadlineAt != null) TimeFormatter.format(workathon.deadlineAt!!, TimeFormatter.defaultPattern()) else "无" }"
        // A null partitionName hides the row with GONE, so it takes no space.
        if(homework.partitionName != null) {
            partNameTextView.visibility = View.VISIBLE
            partNameTextView.text = homework.partitionName
        } else {
            partNameTextView.visibility = View.GONE
        }
    }

    /**
     * With a paper, the finish time reads 尚未完成 only while finishedAt is null, and the spent time
     * is always formatted with TimeFormatter.formatDuration. Without one, both rows read 尚未完成, and
     * the spent-time label changes from 用时 to 所用时间.
     */
    fun bindHomeworkTime(homeworkPaper: HomeworkPaper?) {
        if (homeworkPaper != null) {
            finishedTimeTextView.text = "完成时间: ${ if(homeworkPaper.finishedAt != null) TimeFormatter.format(homeworkPaper.finishedAt!!, TimeFormatter.defaultPattern()) else "尚未完成" }"
            spentTimeTextView.text = "用时: ${TimeFormatter.formatDuration(homeworkPaper.spentTime)}"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
    }

    fun bindResult(answerSheet: AnswerSheet, testPaper: TestPaper) {
        val standard = testPaper.standard
        // classify returns a pair. The tag is shown as is, and the key goes back to describe with
        // the same standard, so both texts come from testPaper.standard.
        val (resultTag, resultKey) = ResultFormatter.classify(answerSheet.accuracy, standard)
        resultTagTextView.text = resultTag
        resultValueTextView.text = ResultFormatter.describe(standard, resultKey)
        // The result row is only ever made visible, so its starting visibility is whatever the
        // layout gives it.
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun bindHomeworkPaper(homeworkPaper: HomeworkPaper?, speakableRecord: SpeakableRecord?, courseware: Courseware) {
        // bindHomeworkTime, called next, writes the finish time again by the same rule and then
        // the spent time.
        if (homeworkPaper != null) {
            finishedTimeTextView.text = "完成时间: ${ if(homeworkPaper.finishedAt != null) TimeFormatter.format(homeworkPaper.finishedAt!!, TimeFormatter.defaultPattern()) else "尚未完成" }"
        } else {
            finishedTimeTextView.text = "完成时间: 尚未完成"
        }
        bindHomeworkTime(homeworkPaper)
        // The result shown comes from the spoken record, not from an answer sheet.
        bindRecordResult(speakableRecord, courseware)
    }

    fun bindRecordResult(speakableRecord: SpeakableRecord?, courseware: Courseware) {
        // A null record leaves the result row untouched, keeping any earlier result. The standard
        // comes from the courseware rather than a test paper.
        if (speakableRecord != null) {
            val standard = courseware.standard
            val (resultTag, resultKey) = ResultFormatter.classify(speakableRecord.accuracy, standard)
            resultTagTextView.text = resultTag
            resultValueTextView.text = ResultFormatter.describe(standard, resultKey)
            resultLinearLayout.visibility = View.VISIBLE
        }
    }
}
