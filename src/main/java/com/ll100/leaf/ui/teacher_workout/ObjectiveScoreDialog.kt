/*
 * Builds an alert dialog that grades an answer as simply right or wrong, plus a comment. bind sets
 * the starting state from the existing score and wires the two buttons to updateState. updateState
 * is the one place that changes questionState, button selection and button icons together. On
 * confirm, questionState picks either the full inputScore or zero. The result is sent to
 * submitAction as a new AnswerInput.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import org.apache.commons.math3.fraction.BigFraction

class ObjectiveScoreDialog(context: Context, layout: View) : AlertDialog.Builder(context) {

    // 得分按钮
    private var correctButton: Button = layout.findViewById(R.id.question_revise_subjective_dialog_correct)!!
    private var wrongButton: Button = layout.findViewById(R.id.question_revise_subjective_dialog_wrong)!!
    val commentEditText = layout.findViewById<EditText>(R.id.question_revise_comment_edit_text)!!
    /**
     * True means marked correct; the public getter lets callers read the current choice, but only
     * updateState writes it.
     */
    var questionState = false
        private set

    // 对错按钮图标
    private val wrongUncheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!

    private val rightImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
    private val wrongImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
    private val rightUncheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!

    /**
     * Keeps questionState, the selected flags and the icons in step, so the selected button always
     * shows the filled icon and the other shows the unchecked one.
     */
    private fun updateState(isCorrect: Boolean) {
        if (isCorrect) {
            this.questionState = true
            correctButton.isSelected = true
            wrongButton.isSelected = false
            setCompoundImages(rightImage, wrongUncheckImage)
        } 
        else {
            this.questionState = false
            wrongButton.isSelected = true
            correctButton.isSelected = false
            setCompoundImages(rightUncheckImage, wrongImage)
        }
    }

    fun bind(answerInput: AnswerInput, inputScore: BigFraction, submitAction: (AnswerInput) -> Unit) {
        // Starts as correct only when the existing score equals the full mark by value; for
        // example 2/4 against 1/2 compares equal. A null existing score throws here.
        updateState(answerInput.score!!.compareTo(inputScore) == 0)

        answerInput.comment?.let {
            // Prefilled so confirming without typing submits the existing comment.
            commentEditText.setText(it)
        }

        // The button clicks only toggle the state; the dialog stays open until the positive button
        // is pressed.
        correctButton.setOnClickListener {
            updateState(true)
        }

        wrongButton.setOnClickListener {
            updateState(false)
        }

        // No partial credit: a correct mark yields inputScore, a wrong one yields
        // BigFraction.ZERO.
        setPositiveButton("确定") { _, _ ->
            val score = if (questionState) inputScore else BigFraction.ZERO
            val answer = buildAnswer(answerInput, score, commentEditText.text.toString())
            submitAction(answer)
        }
    }

    fun buildAnswer(answerInput: AnswerInput, score: BigFraction, comment: String): AnswerInput {
        val answer = AnswerInput()
        answer.id = answerInput.id
        answer.score = score
        answer.comment = comment
        return answer
    }

    /**
     * setCompoundDrawables draws nothing unless each drawable has bounds, so each one is sized to
     * its minimum width and height first.
     */
    fun setCompoundImages(correctImage: Drawable, wrongImage: Drawable) {
        wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
        correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)

        wrongButton.setCompoundDrawables(wrongImage, null, null, null)
        correctButton.setCompoundDrawables(correctImage, null, null, null)
    }
}
