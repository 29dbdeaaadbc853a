/*
 * A header view for a test paper that inflates its layout and shows the total score, courseware,
 * schoolbook, times and result. It also holds an answer button whose enabled state callers switch.
 * bindTestPaper sets both time fields to a not-finished text, and bindAnswerSheet later overwrites
 * them and reveals the result area. If bindTestPaper ran after bindAnswerSheet, it would put the
 * times back to not-finished while the result area stayed visible.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.ResultFormatter
import com.ll100.leaf.utils.TimeFormatter
import f.a

class StudyTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {
  val answerButton: Button by a(R.id.study_answer_button)
  val coursewareTextView: TextView by a(R.id.study_text_courseware)
  val schoolbookTextView: TextView by a(R.id.study_text_textbook)
  val schoolbookSeriesTextView: TextView by a(R.id.study_text_schoolbook)
  val totalScoreTextView: TextView by a(R.id.study_total_score)
  val spentTimeTextView: TextView by a(R.id.study_text_spent_time)
  val finishTimeTextView: TextView by a(R.id.study_text_finished_time)
  val resultLinearLayout: LinearLayout by a(R.id.study_test_paper_result_layout)
  val resultTagTextView: TextView by a(R.id.study_test_paper_result_tag)
  val resultValueTextView: TextView by a(R.id.study_test_paper_result_value)

  init {
    LayoutInflater.from(context).inflate(R.layout.study_test_paper_header, this)
  }

  fun bindTestPaper(testPaper: TestPaper) {
    // The total comes from the paper itself, unlike the fixed total in the speakable header.
    totalScoreTextView.text = "总分: ${testPaper.totalScore}"
    spentTimeTextView.text = "所用时间: 尚未完成"
    finishTimeTextView.text = "完成时间: 尚未完成"
  }

  fun disableAnswerButton() {
    answerButton.isEnabled = false
  }

  fun bindCourseware(courseware: Courseware) {
    coursewareTextView.text = courseware.name
  }

  fun bindAnswerSheet(answerSheet: AnswerSheet, testPaper: TestPaper) {
    // When spentTime is null the not-finished text stays; otherwise the duration is formatted, and
    // the null check covers the assertion.
    spentTimeTextView.text = if (answerSheet.spentTime == null) "所用时间: 尚未完成" else "所用时间: " + TimeFormatter.formatDuration(answerSheet.spentTime!!)
    // The finish time formats createdAt with a date-and-time pattern, while the speakable header
    // uses a date-only pattern.
    finishTimeTextView.text = "完成时间: " + TimeFormatter.formatDateTime(answerSheet.createdAt, TimeFormatter.dateTimeFormat())

    val standard = testPaper.standard
    // The paper's standard turns the sheet's accuracy into a tag and a value, and only that value
    // is formatted.
    val (result, accuracy0) = ResultFormatter.evaluate(answerSheet.accuracy, standard)

    resultTagTextView.text = result
    resultValueTextView.text = ResultFormatter.formatValue(standard, accuracy0)
    // The result area is made visible only here; no code in this class hides it again.
    resultLinearLayout.visibility = View.VISIBLE
  }

  fun bindSchoolbook(schoolbook: Schoolbook) {
    schoolbookTextView.text = schoolbook.volumeName
    schoolbookSeriesTextView.text = schoolbook.series
  }

  fun enableAnswerButton() {
    answerButton.isEnabled = true
  }
}
