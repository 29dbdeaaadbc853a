/*
 * Shows one answer input of a question for grading review and lets the teacher change its score
 * through a dialog. The layout is inflated in init before any of the lazy view lookups run,
 * because those lookups search the children of that layout on first access. bind fills the views,
 * computes inputScore and sets the edit view's click listener. That listener calls showDialog,
 * which picks a numeric-score dialog or a correct/wrong dialog by the question's scoreRule and
 * passes inputScore and the caller's submitAction to it.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.TimeFormatter
import org.apache.commons.math3.fraction.BigFraction

class QuestionReviseEditView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Each view is looked up once, on first access, among the children inflated in init, so these
     * fields are only usable after init has run.
     */
    val titleTextView: TextView by lazy { this.findViewById<TextView>(R.id.question_revise_subjective_title) }
    val scoreTextView: TextView by lazy { this.findViewById<TextView>(R.id.question_revise_score) }
    val inputScoreTextView: TextView by lazy { this.findViewById<TextView>(R.id.question_revise_input_score) }
    val commentTextView: TextView by lazy { this.findViewById<TextView>(R.id.question_revise_comment_TextView) }
    val commentLayout: FrameLayout by lazy { this.findViewById<FrameLayout>(R.id.question_revise_comment_layout) }
    val editTextView: TextView by lazy { this.findViewById<TextView>(R.id.question_revise_subjective_edit) }

    /**
     * bind sets this before it attaches the edit listener, so both dialog kinds always receive a
     * value.
     */
    lateinit var inputScore: BigFraction

    init {
        LayoutInflater.from(context).inflate(R.layout.question_revise_subjective_view, this)
    }

    fun bind(index: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit) {
        // question and questionScore are both asserted non-null, so an entry missing either throws
        // here.
        val question = questionEntry.question!!

        // index is zero-based, so index 0 is shown as answer 1.
        titleTextView.text = "答案 ${index + 1} 得分"
        commentLayout.visibility = LinearLayout.VISIBLE
        // The question derives the point value of this one input from the input id and the entry's
        // total score, and the result is shown as the point value.
        inputScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)
        inputScoreTextView.text = "分值：" + TimeFormatter.instance.format(inputScore)

        // A null comment leaves the comment view's current text unchanged.
        if (answerInput.comment != null) {
            commentTextView.text =  answerInput.comment
        }

        // Score-rule questions show the numeric score, or the not-graded label when there is no
        // score yet; every other rule shows only correct (green) or wrong (red).
        if (question.scoreRule == ScoreRule.score) {
            scoreTextView.text = answerInput.score?.let {
                "${TimeFormatter.instance.format(it)}分"
            } ?: "未批改"
        } else {
            val score = answerInput.score ?: BigFraction.ZERO
            // For example, a score of 1/2 shows as correct, while a missing score becomes ZERO and
            // shows as wrong.
            if (score != BigFraction.ZERO) {
                scoreTextView.text = "正确"
                scoreTextView.setTextColor(Color.parseColor("#3c763d"))
            } else {
                scoreTextView.text = "错误"
                scoreTextView.setTextColor(Color.parseColor("#eb494c"))
            }
        }

        // The listener captures this bind's question, input and callback, so binding again
        // replaces it.
        editTextView.setOnClickListener {
            showDialog(question, answerInput, submitAction)
        }
    }

    /**
     * Each branch inflates its own dialog layout with no parent, binds it and sets it as the
     * builder's view; the two bind calls take their arguments in different orders.
     */
    private fun createDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit): AlertDialog.Builder {
        return if (question.scoreRule == ScoreRule.score) {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_subjective, null)
            SubjectiveReviseDialog(context, dialogView).apply {
                this.bind(answerInput, submitAction, inputScore)
                this.setView(dialogView)
            }
        } else {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_question_revise_objective, null)
            return ObjectiveReviseDialog(context, dialogView).apply {
                this.bind(answerInput, inputScore, submitAction)
                this.setView(dialogView)
            }
        }
    }

    /**
     * The only button added here is cancel, which dismisses the dialog without calling
     * submitAction.
     */
    private fun showDialog(question: Question, answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit) {

        val builder: AlertDialog.Builder = createDialog(question, answerInput, submitAction)

        builder.setTitle("修改成绩")
        builder.setNegativeButton("取消") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }
}
