/*
 * Shows the details of one homework assignment in a full-width dialog. onCreate inflates the
 * layout, wires the dismiss button and always fills the assignment rows from the workathon first.
 * It then fills the material rows one of two ways: from the test paper's question count, score and
 * title when a test paper is given, or from the courseware name and the passed code when it is
 * not. show() then resizes the window.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.DateFormatUtils
import viewbinding.bindView

/**
 * studentWorkout and testPaper may be null. testPaper alone picks which fill method runs, and
 * coursewareCode is read only when there is no test paper.
 */
class HomeworkDetailDialog(
    context: Context,
    private val workathon: Workathon,
    private val homework: Courseware,
    private val studentWorkout: HomeworkPaper?,
    private val testPaper: Paper?,
    private val coursewareCode: String
) : AppCompatDialog(context) {


    val assignerNameTextView: TextView by bindView(R.id.homework_detail_assigner_name)
    val clazzFullnameTextView: TextView by bindView(R.id.homework_detail_clazz_fullname)
    val publishedOnTextView: TextView by bindView(R.id.homework_detail_published_on)
    val deadlineOnTextView: TextView by bindView(R.id.homework_detail_deadline_on)
    val remarkTextView: TextView by bindView(R.id.homework_detail_remark)
    val volumeNameTextView: TextView by bindView(R.id.homework_detail_series_volume_name)
    val textbookSeriesTextView: TextView by bindView(R.id.homework_detail_textbook_series)
    val questionCountTextView: TextView by bindView(R.id.homework_detail_question_count)
    val totalScoreTextView: TextView by bindView(R.id.homework_detail_total_score)
    val spentTimeTextView: TextView by bindView(R.id.homework_detail_spent_time)
    val dismissButton: Button by bindView(R.id.homework_detail_dismiss)
    val questionCountLayout: LinearLayout by bindView(R.id.homework_detail_question_count_layout)
    val totalScoreLayout: LinearLayout by bindView(R.id.homework_detail_total_score_layout)
    val courseTitleLayout: LinearLayout by bindView(R.id.homework_detail_courseware_layout)
    val coursewareTitle: TextView by bindView(R.id.homework_detail_courseware_title)
    val coursewareCodeTextView: TextView by bindView(R.id.homework_detail_courseware_code)

    /**
     * The fill methods run after setContentView, so the views they set come from
     * dialog_homework_detail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_homework_detail)

        dismissButton.setOnClickListener { dismiss() }

        fillHomeworkInfo()
        if (testPaper != null) {
            fillWithTestPaper()
        } else {
            fillWithoutTestPaper()
        }
    }

    /**
     * The width and height are set after super.show. Assigning window.attributes back applies the
     * edited params, so the dialog spans the screen width and fits its content's height.
     */
    override fun show() {
        super.show()
        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = layoutParams
    }

    /**
     * This is the only place that sets row visibility. fillWithTestPaper leaves the question
     * count, score and courseware rows as the layout declares them.
     */
    fun fillWithoutTestPaper() {
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        courseTitleLayout.visibility = View.VISIBLE
        coursewareTitle.text = homework.coursewareName
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName
        coursewareCodeTextView.text = coursewareCode
    }

    fun fillWithTestPaper() {
        volumeNameTextView.text = homework.schoolbook.fullname
        textbookSeriesTextView.text = homework.textbookName
        // A partition id narrows the counts and title to one partition of the paper. Without one,
        // the whole paper's values are shown.
        val partitionId = homework.testPaperPartitionId
        if (partitionId != null) {
            // first throws if no partition has this id. For example, with partition id 7 the
            // dialog shows that partition's question count and score, and the title becomes the
            // paper name, a space, then the partition name.
            val partition = testPaper!!.partitions.first { it.id == partitionId }
            questionCountTextView.text = partition.questionsCount.toString()
            totalScoreTextView.text = partition.totalScore.toString()
            coursewareTitle.text = testPaper.name + " " + partition.name
        } else {
            questionCountTextView.text = testPaper!!.questionsCount.toString()
            totalScoreTextView.text = testPaper?.totalScore
            coursewareTitle.text = testPaper?.name
        }
        // The test paper's code is shown in both branches, in place of coursewareCode.
        coursewareCodeTextView.text = testPaper?.code
    }

    fun fillHomeworkInfo() {
        assignerNameTextView.text = workathon.assignerName
        clazzFullnameTextView.text = workathon.clazz.fullname
        // 备注为空或空字符串时显示“无”
        if (workathon.remark.isNullOrEmpty()) {
            remarkTextView.text = "无"
        } else {
            remarkTextView.text = workathon.remark
        }
        // The publish time uses formatDate, while the deadline and finish times use
        // formatDateLocalized, all with the same minute pattern.
        publishedOnTextView.text =
            DateFormatUtils.instance.formatDate(workathon.publishedAt, DateFormatUtils.instance.dateTimeMinutePattern)
        deadlineOnTextView.text =
            DateFormatUtils.instance.formatDateLocalized(
                workathon.deadlineAt,
                DateFormatUtils.instance.dateTimeMinutePattern
            )
        // 已完成时显示完成时间，否则显示“无”
        if (studentWorkout != null) {
            // This relies on a finished workout having a non-null finishedAt. If it is null, the
            // !! throws while the dialog is being created.
            if (studentWorkout.isFinished) {
                spentTimeTextView.text =
                    DateFormatUtils.instance.formatDateLocalized(
                        studentWorkout.finishedAt!!, DateFormatUtils
                            .instance.dateTimeMinutePattern
                    )
            } else {
                spentTimeTextView.text = "无"
            }
        } else {
            // With no workout, the finish time shows the same placeholder as an unfinished one.
            spentTimeTextView.text = "无"
        }
    }
}
