/*
 * Lists students for one test-paper question and marks each one correct or wrong. For each row it
 * finds the student's record in checkedQuestionAnswerSheets by student id and sums the scores of
 * that record's answer inputs for this question. It then compares the sum with the question's full
 * score. Tapping a row passes that record and the student holder to clickAction. Views are
 * inflated once per holder; each bind resets only the texts, the colour and the click listener.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.plus
import org.apache.commons.math3.fraction.BigFraction

class QuestionStateAdapter(private val workathoners: List<StudentHolder>, private val checkedQuestionAnswerSheets: List<HomeworkRecord>, private val context: Context, private val questionEntry: TestPaperEntry, val clickAction: (HomeworkRecord, StudentHolder) -> Unit) :
        RecyclerView.Adapter<QuestionStateAdapter.QuestionStateViewHolder>() {

    override fun onBindViewHolder(holder: QuestionStateViewHolder, position: Int) {
        val workathoner = workathoners[position]
        val student = workathoner.student

        holder.titleTextView.text = student.name
        // This throws when no record matches the student's id, so every entry in workathoners
        // needs a record in checkedQuestionAnswerSheets.
        val questionAnswerSheet = checkedQuestionAnswerSheets.find { it.studentId == student.id }!!
        val answerInputs = questionAnswerSheet.answerInputs.filter { questionEntry.questionId == it.questionId }
        // Missing scores count as zero. For example, inputs scored 1/2, null and 1/2 sum to 1,
        // which matches a questionScore of 1 and shows correct.
        val score = answerInputs.fold(BigFraction.ZERO) { acc, answer -> acc.plus(answer.score ?: BigFraction.ZERO) }
        // Only a total exactly equal to the full score counts as correct, so partial credit shows
        // as wrong.
        if (questionEntry.questionScore == score) {
            holder.stateTextView.text = "正确"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        } else {
            holder.stateTextView.text = "错误"
            holder.stateTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }
        holder.itemView.setOnClickListener {
            clickAction(questionAnswerSheet, workathoner)
        }
    }

    override fun getItemCount(): Int {
        return workathoners.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionStateViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.question_state_recycle_item, parent, false)
        return QuestionStateViewHolder(view)
    }


    /**
     * The two text views are looked up once when the holder is created, so each bind reuses them.
     */
    inner class QuestionStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       val titleTextView: TextView

        val stateTextView: TextView

        init {
            titleTextView = itemView.findViewById<View>(R.id.teacher_publish_clazz_item_title) as TextView

            stateTextView = itemView.findViewById<View>(R.id.question_state_text) as TextView

        }

    }
}
