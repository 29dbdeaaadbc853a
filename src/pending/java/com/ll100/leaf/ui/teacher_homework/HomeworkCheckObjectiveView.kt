/*
 * Shows the score row for one objective answer, with a correct toggle and a wrong toggle drawn as
 * left compound drawables on two TextViews. The constructor loads four drawables, a checked and an
 * unchecked one for each toggle, then inflates the row layout into this view. bindAnswer fills the
 * labels, resets both toggles to unchecked and attaches the click listeners. Tapping correct
 * reports the input's full score and tapping wrong reports zero, both through the same callback
 * together with the AnswerInput.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.TimeFormatter
import viewbinding.bindView

import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val titleTextView: TextView by bindView(R.id.homework_check_item_title)
    val titleCommentTextView: TextView by bindView(R.id.homework_check_item_comment_title)
    val scoreTextView: TextView by bindView(R.id.homework_check_item_score)

    val commentEditText: EditText by bindView(R.id.homework_check_item_comment_text)

    val correctTextView: TextView by bindView(R.id.homework_check_item_correct)
    val wrongTextView: TextView by bindView(R.id.homework_check_item_wrong)

    /**
     * The drawables are loaded once per view and reused on every toggle; the !! in init makes
     * construction throw if a resource cannot be resolved.
     */
    val correctCheckImage: Drawable
    val correctUnCheckImage: Drawable
    val wrongCheckImage: Drawable
    val wrongUnCheckImage: Drawable

    init {
        correctCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
        correctUnCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!
        wrongCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
        wrongUnCheckImage = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!

        val inflater = LayoutInflater.from(context)
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        inflater.inflate(R.layout.homework_check_state_layout, this)
    }

    /**
     * setCompoundDrawables draws nothing for a drawable without bounds, so each image is first
     * sized to its minimum width and height; both TextViews are set together so the pair always
     * shows one consistent state.
     */
    fun setCompoundImages(correctImage: Drawable, wrongImage: Drawable) {
        wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
        correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)

        wrongTextView.setCompoundDrawables(wrongImage, null, null, null)
        correctTextView.setCompoundDrawables(correctImage, null, null, null)
    }

    fun bindAnswer(index: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, onScoreChanged: ((score: BigFraction, answerInput: AnswerInput) -> Unit)) {
        val question = questionEntry.question!!
        // The question computes the score for this one input from the entry's total; both question
        // and questionScore must be non-null or the !! throws.
        val questionScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        // index is zero-based, so the first answer is labelled 1.
        titleTextView.text = "答案 ${index + 1} 得分"
        titleCommentTextView.text = "答案 ${index + 1} 评语"
        scoreTextView.text = "分值 ${TimeFormatter.toDisplayText(questionScore)}"

        // Both toggles start unchecked, so rebinding clears the images of any earlier selection.
        setCompoundImages(correctUnCheckImage, wrongUnCheckImage)
        correctTextView.setOnClickListener {
            applyCheckState(true)
            // Correct awards the whole input score: an input worth 2 reports 2, and wrong reports
            // zero, so no partial score can come from this view.
            onScoreChanged(questionScore, answerInput)
        }

        wrongTextView.setOnClickListener {
            applyCheckState(false)
            onScoreChanged(BigFraction.ZERO, answerInput)
        }
        visibility = View.VISIBLE
    }

    /**
     * Shows the checked image on the tapped side and the unchecked image on the other side.
     */
    private fun applyCheckState(isRight: Boolean) {
        if (isRight) {
            setCompoundImages(correctCheckImage, wrongUnCheckImage)
        } else {
            setCompoundImages(correctUnCheckImage, wrongCheckImage)
        }
    }
}
