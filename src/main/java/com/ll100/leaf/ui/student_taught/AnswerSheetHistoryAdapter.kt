/*
 * Binds each submission result of one test paper into a list row showing when it was submitted,
 * how long it took and its grade or score. Rows follow the order of the given list. The score text
 * comes from ScoreFormatter, using the paper's scoring standard and the row's accuracy. Tapping a
 * row's content area passes that row's result to selectAnswerSheet.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.SubmissionResult
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter

/**
 * The context parameter is not read by this class, and the list is only read, so rows and count
 * always follow answerSheetHistories as given.
 */
class AnswerSheetHistoryAdapter(private val answerSheetHistories: List<SubmissionResult>, private val testPaper: Paper, context: Context, val selectAnswerSheet: (result: SubmissionResult) -> Unit) :
        RecyclerView.Adapter<AnswerSheetHistoryAdapter.AnswerSheetHistoryViewHolder>(){

    override fun onBindViewHolder(holder: AnswerSheetHistoryViewHolder, position: Int) {
        val answerSheetHistory = answerSheetHistories[position]

        val dateFormatUtils = DateFormatUtils.instance

        // Every result must have submittedAt set; a null value throws here while the row is being
        // bound.
        holder.createdAtTextView.text = dateFormatUtils.formatDateLocalized(answerSheetHistory.submittedAt!!, dateFormatUtils.dateTimeMinutePattern)
        // When spentTime is null the prefix is still shown, just with no value after it.
        holder.spentTimeTextView.text = "用时：" + if (answerSheetHistory.spentTime != null) dateFormatUtils.formatMinutesSeconds(answerSheetHistory.spentTime!!) else ""

        // Each bind replaces the previous listener, so a recycled row always reports the result it
        // currently shows.
        holder.contentLayout.setOnClickListener {
            selectAnswerSheet(answerSheetHistory)
        }

        // compute grade and score label
        val standard = testPaper.standard
        // The same standard is used for both the tag label and the score text, so both always
        // describe one scoring scheme.
        val pair = ScoreFormatter.instance.gradeFor(answerSheetHistory.accuracy, standard)
        holder.tagTextView.text = standard.label()
        holder.tagValueTextView.text = ScoreFormatter.instance.formatScore(standard, pair)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * applies its layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AnswerSheetHistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.answer_sheet_history_item, parent, false))

    override fun getItemCount() = answerSheetHistories.size

    /**
     * Views are looked up once per holder and reused on every bind; a layout missing any of these
     * ids throws here.
     */
    inner class AnswerSheetHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // ScoreText Tag display
        val tagTextView: TextView = view.findViewById(R.id.answer_sheet_history_tag)!!
        val tagValueTextView: TextView = view.findViewById(R.id.answer_sheet_history_tag_value)!!

        // dateTime
        val createdAtTextView: TextView = view.findViewById(R.id.answer_sheet_history_created_at_textView)!!
        // 下面的文字控件显示是耗时
        val spentTimeTextView: TextView = view.findViewById(R.id.answer_sheet_history_spent_time_textView)!!

        val contentLayout: RelativeLayout = view.findViewById(R.id.answer_sheet_history_content_layout)!!
    }
}
