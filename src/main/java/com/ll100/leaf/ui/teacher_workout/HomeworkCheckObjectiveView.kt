/*
 * Shows one objective answer in a teacher's homework check and lets the teacher mark it right or
 * wrong. bindQuestion looks up the question and its full score for this input, then fills the
 * labels and shows both marks unchecked. It wires the two taps to onScoreChanged. A right tap
 * reports the full score and a wrong tap reports zero, and each tap swaps the left-hand icons
 * through setResultImages.
 */
package com.ll100.leaf.ui.teacher_workout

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
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.DateFormatUtils

import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckObjectiveView constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    /**
     * Four icons, one checked and one unchecked for each of right and wrong; the !! makes
     * construction throw if a resource cannot be loaded.
     */
    val wrongUnCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong_uncheck)!!
    val correctCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right)!!
    val wrongCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong)!!
    val correctUnCheckImage: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_right_uncheck)!!

    init {
        // Inflating with this as root puts the layout's children inside this view, which is what
        // the findViewById getters below search.
        LayoutInflater.from(context).inflate(R.layout.homework_check_state_layout, this)
    }

    /**
     * Each getter does a fresh findViewById on every access and throws if the id is absent from
     * the inflated layout.
     */
    val correctTextView: TextView
        get() = findViewById(R.id.homework_check_item_correct)!!

    val wrongTextView: TextView
        get() = findViewById(R.id.homework_check_item_wrong)!!

    val titleTextView: TextView
        get() = findViewById(R.id.homework_check_item_title)!!

    val scoreTextView: TextView
        get() = findViewById(R.id.homework_check_item_score)!!

    val commentEditText: EditText
        get() = findViewById(R.id.homework_check_item_comment_text)!!

    val titleCommentTextView: TextView
        get() = findViewById(R.id.homework_check_item_comment_title)!!

    fun bindQuestion(position: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, questionRepo: QuestionIdCollector,
                     onScoreChanged: (BigFraction, AnswerInput) -> Unit) {
        // Throws if the entry has no question id or the collector holds no question for it.
        val question = questionRepo.idIndex.getLast(questionEntry.questionId!!)!!
        // This is the full mark for this one input, which is what a right mark awards.
        val score = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        titleTextView.text = "答案 ${position + 1} 得分"
        titleCommentTextView.text = "答案 ${position + 1} 评语"
        scoreTextView.text = "分值 ${DateFormatUtils.formatScore(score)}"
        // Every bind starts from both-unchecked, so a reused view does not keep an earlier mark.
        setResultImages(correctUnCheckImage, wrongUnCheckImage)
        correctTextView.setOnClickListener {
            setCheckState(true)
            onScoreChanged(score, answerInput)
        }
        wrongTextView.setOnClickListener {
            setCheckState(false)
            onScoreChanged(BigFraction.ZERO, answerInput)
        }

        visibility = View.VISIBLE
    }

    /**
     * setCompoundDrawables draws nothing for a drawable with empty bounds, so the bounds are set
     * to each icon's intrinsic minimum size first.
     */
    fun setResultImages(correctImage: Drawable, wrongImage: Drawable) {
        wrongImage.setBounds(0, 0, wrongImage.minimumWidth, wrongImage.minimumHeight)
        correctImage.setBounds(0, 0, correctImage.minimumWidth, correctImage.minimumHeight)
        wrongTextView.setCompoundDrawables(wrongImage, null, null, null)
        correctTextView.setCompoundDrawables(correctImage, null, null, null)
    }

    /**
     * Exactly one of the pair is shown checked; true checks right and false checks wrong.
     */
    private fun setCheckState(isCheck: Boolean) {
        if (isCheck) {
            setResultImages(correctCheckImage, wrongUnCheckImage)
        } else {
            setResultImages(correctUnCheckImage, wrongCheckImage)
        }
    }

}
