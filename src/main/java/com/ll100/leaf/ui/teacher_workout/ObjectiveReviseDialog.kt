/*
 * Builds an alert dialog for revising an answer by typing a score and a comment. bind fills the
 * fields from the existing AnswerInput and registers the confirm button. It must run before the
 * dialog is created, or no positive button exists. On confirm, the typed score text is parsed by
 * FractionParser. A fresh AnswerInput holding the original id, the parsed score and the comment is
 * then passed to submitAction.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.FractionParser
import org.apache.commons.math3.fraction.BigFraction

class ObjectiveReviseDialog(context: Context, layout: View) : AlertDialog.Builder(context) {
    private val subjectiveLayout = layout.findViewById<LinearLayout>(R.id.question_revise_objective_layout)!!

    private val commentLayout = layout.findViewById<RelativeLayout>(R.id.question_revise_comment_layout)!!
    public val scoreEditText = layout.findViewById<EditText>(R.id.question_revise_score_edit_text)!!
    public val commentEditText = layout.findViewById<EditText>(R.id.question_revise_comment_edit_text)!!
    private val inputScoreTextView = layout.findViewById<TextView>(R.id.question_revise_input_score_text)!!

    fun bind(answerInput: AnswerInput, submitAction: (AnswerInput) -> Unit, inputScore: BigFraction) {
        subjectiveLayout.visibility = View.VISIBLE

        // Shows the full mark available for the question, formatted by formatScore.
        inputScoreTextView.text = "分值：" + DateFormatUtils.formatScore(inputScore)

        commentLayout.visibility = View.VISIBLE
        // A null existing score leaves the score field as the layout provides it.
        answerInput.score?.let {
            scoreEditText.setText(DateFormatUtils.formatScore(it))
        }

        answerInput.comment?.let {
            // Prefilled so an untouched field submits the existing comment.
            commentEditText.setText(it)
        }

        setPositiveButton("确定") { _, _ ->
            val scoreInputString = scoreEditText.text.toString()
            val commentInputString = commentEditText.text.toString()
            // The raw text is parsed only at confirm time, so the fields can be edited freely
            // until then.
            val answer = buildAnswer(answerInput, FractionParser.parse(scoreInputString), commentInputString)
            submitAction(answer)
        }
    }

    /**
     * Only id, score and comment are copied; any other field of answerInput keeps the default of a
     * new AnswerInput.
     */
    fun buildAnswer(answerInput: AnswerInput, score: BigFraction?, comment: String?): AnswerInput {
        val answer = AnswerInput()
        answer.id = answerInput.id
        answer.score = score
        answer.comment = comment
        return answer
    }
}
