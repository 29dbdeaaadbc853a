/*
 * Fills a teacher's homework header for one workathon with its courseware name, its published and
 * deadline times, the number of workathoners, the number of finished papers and a check button.
 * bindWorkathon fills every part in one call from the given lists and entities, and the show
 * methods can also be called on their own. showProgress sets the button from paper flags and
 * disables it either as reviewed or as not submitted.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.percentlayout.widget.PercentRelativeLayout

import com.ll100.bang_talk.R

import com.ll100.leaf.model.entity.Homework
import com.ll100.leaf.model.entity.HomeworkPaper
import com.ll100.leaf.model.entity.Workathon
import com.ll100.leaf.model.entity.Workathoner
import com.ll100.leaf.utils.TimeFormatter

import viewbinder.bindView

class WorkathonTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {

    val coursewareNameTextView by bindView<TextView>(R.id.workathon_homework_courseware_name)
    val publishTimeTextView by bindView<TextView>(R.id.workathon_homework_published_time)
    val deadlineAtTextView by bindView<TextView>(R.id.workathon_homework_deadline_time)
    val totalCountTextView by bindView<TextView>(R.id.workathon_listen_text_sum_count)
    val finishedCountTextView by bindView<TextView>(R.id.workathon_listen_text_finished_count)
    val checkHomeworkButton by bindView<Button>(R.id.teacher_homework_check_button)

    /**
     * The views bound above are found by id in the layout inflated here as children of this view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.workathon_test_paper_header, this)
    }

    /**
     * The total counts workathoners, not homework papers.
     */
    private fun showTotalCount(workathoners: List<Workathoner>) {
        totalCountTextView.text = workathoners.size.toString()
    }

    fun bindWorkathon(workathoners: List<Workathoner>, homeworkPapers: List<HomeworkPaper>, homework: Homework, workathon: Workathon) {
        showTotalCount(workathoners)
        showCoursewareName(homework)
        showWorkathonTimes(workathon)
        showProgress(homeworkPapers)
    }

    fun showCoursewareName(homework: Homework) {
        coursewareNameTextView.text = homework.coursewareName
    }

    fun showWorkathonTimes(workathon: Workathon) {
        publishTimeTextView.text = "布置时间: ${TimeFormatter.format(workathon.publishedAt, TimeFormatter.defaultFormat())}"
        // A null deadline shows 不限制 instead of a formatted time.
        deadlineAtTextView.text = "截止时间: ${if (workathon.deadlineAt != null) TimeFormatter.format(workathon.deadlineAt!!, TimeFormatter.defaultFormat()) else "不限制"}"
    }

    fun showReviewed() {
        checkHomeworkButton.isEnabled = false
        checkHomeworkButton.text = "已批阅"
    }

    /**
     * Counts finished, checked and confirmed papers in separate filters and then compares only the
     * counts, not which papers carry each flag.
     */
    fun showProgress(homeworkPapers: List<HomeworkPaper>?) {
        val finishedPapers = homeworkPapers?.filter { homeworkPaper -> homeworkPaper.isFinished}
        val checkedPapers = homeworkPapers?.filter { homeworkPaper -> homeworkPaper.isChecked}
        val confirmedPapers = homeworkPapers?.filter { homeworkPaper -> homeworkPaper.isConfirmed}

        val finishedCount = finishedPapers?.size
        val checkedCount = checkedPapers?.size
        val confirmedCount = confirmedPapers?.size

        finishedCountTextView.text = finishedCount.toString()

        // With no finished papers the button is disabled as 未提交. Otherwise it turns to reviewed
        // only when all three counts match: 3 finished, 3 checked and 3 confirmed does, while 3,
        // 2, 2 leaves the button unchanged.
        if (finishedCount != 0) {
            if (checkedCount == finishedCount && confirmedCount == checkedCount) showReviewed()
        } else {
            checkHomeworkButton.isEnabled = false
            checkHomeworkButton.text = "未提交"
        }
    }

}
