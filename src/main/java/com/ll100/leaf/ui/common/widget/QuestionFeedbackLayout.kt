/*
 * Builds the feedback footer under one question. A manually checked question with a pending answer
 * gets only a not-yet-graded notice; otherwise it gets a score line and any answer comments, each
 * as a QuestionFooterView. bindQuestion also recolors the caller's container and left divider to
 * match the state, then appends its views to this vertical layout. Nothing is removed first, so
 * binding twice on one instance adds a second set of footers.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.QuestionFooterView
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.plus

import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.dip

class QuestionFeedbackLayout(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
    }

    /**
     * Shows the given text through the footer's correct-answer display.
     */
    private fun createMessageView(text: String): QuestionFooterView {
        val view = QuestionFooterView(context)
        view.showCorrectAnswer(text)
        return view
    }

    fun bindQuestion(
        presenter: AnswerInputManager,
        question: Question,
        questionScore: BigFraction,
        container: LinearLayout,
        leftDivider: View
    ) {
        val views = mutableListOf<LinearLayout>()
        val answerInputs = presenter.collectAnswerInputs(listOf(question))

        // First pending revision item for this question, or null; it is only passed on to the
        // score view.
        val playQuestion = presenter.revisionPendingItems.firstOrNull { it.questionId == question.id }

        // Default colors; the pending branch below overrides them.
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_teacher_light))
        leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_teacher))

        // run lets the pending case leave early with return@run while still reaching the loop that
        // adds the views.
        run {
            if (question.manualCheck) {
                // One pending input is enough to hide both the score and the comments.
                val existed = answerInputs.firstOrNull { it.state == AnswerState.pending }
                if (existed != null) {
                    views.add(createMessageView("该题尚未批改"))
                    container.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending_light))
                    leftDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.question_footer_pending))
                    return@run
                }
            }

            // The total sums every collected input, not only those whose questionId matches, and a
            // null score counts as zero: scores 1/2 and null give 1/2.
            var totalScore = BigFraction.ZERO
            for (answerInput in answerInputs) {
                totalScore += answerInput.score ?:  BigFraction.ZERO
            }

            val inputsFiltered = answerInputs
                    .filter { it.questionId == question.id }

            // The score line appears only if at least one matching input is not pending; with no
            // matching inputs, no score is shown.
            val needReport = inputsFiltered.any { it.state != AnswerState.pending }

            if (needReport) {
                val totalScoreStr = "${DateFormatUtils.formatScore(totalScore)} / ${DateFormatUtils.formatScore(questionScore)}"
                val scoreView = QuestionFooterView(context)
                scoreView.showScore(totalScoreStr, inputsFiltered, playQuestion, container, leftDivider)
                views.add(scoreView)
            }

            val comments = mutableListOf<String>()
            for (answerInput in answerInputs) {
                val comment = answerInput.comment

                if (comment != null && !comment.isBlank()) {
                    comments.add(comment)
                }
            }

            if (comments.size > 0) {
                // Non-blank comments from all inputs are joined with commas into a single message.
                val comment = String.format("评语: %s", comments.joinToString(", "))
                views.add(createMessageView(comment))
            }
        }

        for (view in views) {
            // Each footer gets 10dp margins on the left, top and right and none at the bottom.
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            lp.setMargins(context.dip(10), context.dip(10), context.dip(10), context.dip(0))
            view.layoutParams = lp
            addView(view)
        }
    }
}
