/*
 * Shows each PaperResult in a history list as one row of answer_sheet_history_item. A row holds
 * the creation time, the time spent, and a grade tag worked out from the record's accuracy against
 * the courseware's standard. Tapping the row's content area passes that record to the
 * selectSpeakableRecord callback, so the hosting screen decides what a selection does.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperResult

class SpeakableHistoryAdapter(speakableRecords: List<PaperResult>, private val courseware: Courseware2, val selectSpeakableRecord: (PaperResult) -> Unit) :
        BaseQuickAdapter<PaperResult, BaseViewHolder>(R.layout.answer_sheet_history_item, speakableRecords) {
    override fun convert(holder: BaseViewHolder, speakableRecord: PaperResult) {
        holder.itemView.apply {
            val dateTextView = findViewById<View>(R.id.answer_sheet_history_created_at_textView) as TextView
            val spentTimeTextView = findViewById<View>(R.id.answer_sheet_history_spent_time_textView) as TextView
            val contentTextView = findViewById<View>(R.id.answer_sheet_history_content_layout) as RelativeLayout
            val tagTextView = findViewById<View>(R.id.answer_sheet_history_tag) as TextView
            val tagValueTextView = findViewById<View>(R.id.answer_sheet_history_tag_value) as TextView
            dateTextView.text = DateFormatUtils.formatDateLocalized(speakableRecord.createdAt, DateFormatUtils.dateTimeMinutePattern)
            // A null spentTime leaves only the label prefix, with no duration after it.
            spentTimeTextView.text = "用时：" + (speakableRecord.spentTime?.let { DateFormatUtils.formatMinutesSeconds(it) } ?: "")
            contentTextView.setOnClickListener {
                selectSpeakableRecord(speakableRecord)
            }
            // The standard comes from the one courseware passed in, so every row is graded against
            // the same standard; only the accuracy differs from record to record.
            val standard = courseware.standard
            val grade = ScoreFormatter.gradeFor(speakableRecord.accuracy, standard)
            tagTextView.text = standard.label()
            tagValueTextView.text = ScoreFormatter.formatScore(standard, grade)
        }
    }
}
