/*
 * A header view for a speakable study item that inflates its own layout and fills text views from
 * a courseware, a schoolbook and an optional result record. The spentTime field is shared state:
 * renderResult writes it from the record, and updateSpentTimeText reads it. This is why bindResult
 * renders first and refreshes the time text second. A null record leaves both the result views and
 * spentTime as they were.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.utils.ResultFormatter
import com.ll100.leaf.utils.SpentTimeHolder
import com.ll100.leaf.utils.TimeFormatter
import d.a.o.b_2
import f.a

class StudySpeakableHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), SpentTimeHolder {
  /**
   * Declared by SpentTimeHolder; nothing in this class reads or writes it.
   */
  override var spentTimeInterval: b_2? = null
  /**
   * Null means not started. It is set here from a record in renderResult and shown by
   * updateSpentTimeText.
   */
  override var spentTime: Long? = null

  val totalScoreTextView: TextView by a(R.id.study_total_score)
  val resultLinearLayout: LinearLayout by a(R.id.homework_speakable_result_layout)
  val resultValueTextView: TextView by a(R.id.study_speakable_result_value)
  val resultTagTextView: TextView by a(R.id.study_speakable_result_tag)
  val coursewareTextView: TextView by a(R.id.homework_speakable_courseware)
  val textbookTextView: TextView by a(R.id.homework_speakable_textbook)
  val schoolbookTextView: TextView by a(R.id.homework_speakable_schoolbook)
  val spentTimeTextView: TextView by a(R.id.homework_header_spent_time)
  val finishedAtTextView: TextView by a(R.id.homework_header_finish_at)
  val startButton: Button by a(R.id.homework_test_paper_header_start_button)

  init {
    LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
  }

  fun bindCourseware(courseware: Courseware, schoolbook: Schoolbook) {
    coursewareTextView.text = courseware.name
    schoolbookTextView.text = schoolbook.volumeName
    // Refreshes the time text to match whatever spentTime already holds, so a header with no
    // record shows the not-started text.
    updateSpentTimeText()
  }

  override fun updateSpentTimeText() {
    // This null check picks the placeholder text, and it is what lets the else branch use the
    // non-null assertion.
    if (spentTime == null) {
      spentTimeTextView.text = "所用时间: 尚未开始"
    } else {
      spentTimeTextView.text = "所用时间: ${TimeFormatter.formatDuration(spentTime!!)}"
    }
  }

  fun bindResult(record: SpeakableRecord?, courseware: Courseware) {
    // Must run before the time refresh, because renderResult is what copies the record's spentTime
    // into this view.
    renderResult(record, courseware)
    updateSpentTimeText()
  }


  fun renderResult(record: SpeakableRecord?, courseware: Courseware) {
    // With no record, the method returns at once and keeps the earlier result views and spentTime
    // unchanged.
    record ?: return

    // The total is a fixed text that does not depend on the courseware or the record.
    totalScoreTextView.text = "总分: 100.0"
    val standard = courseware.standard
    // evaluate turns the record's accuracy and the courseware's standard into a tag and a value.
    // The adjusted value, not the raw accuracy, is what gets formatted.
    val (resultTag, accuracy0) = ResultFormatter.evaluate(record.accuracy, standard)
    resultTagTextView.text = resultTag
    resultValueTextView.text = ResultFormatter.formatValue(standard, accuracy0)
    resultLinearLayout.visibility = View.VISIBLE
    // Stored for updateSpentTimeText, which bindResult calls right after this method returns.
    spentTime = record.spentTime
    resultLinearLayout.visibility = View.VISIBLE
    finishedAtTextView.text = "完成时间: " + TimeFormatter.formatDate(record.createdAt, TimeFormatter.dateFormat())
  }

  fun setTextbookName(type: String) {
    textbookTextView.text = type
  }

}
