/*
 * Shows the scoring row for one subjective answer, where the teacher types a score and a comment.
 * bindAnswer fills the labels, reveals the comment area and restores a previously saved score and
 * comment when one is given. It then attaches a ScoreTextWatcher, which parses each non-blank edit
 * and passes the value with the AnswerInput to onScoreChanged.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.ScoreParser
import com.ll100.leaf.utils.TimeFormatter
import viewbinding.bindView

import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    val titleTextView: TextView by bindView(R.id.homework_check_item_title)
    val titleCommentTextView: TextView by bindView(R.id.homework_check_item_comment_title)
    val scoreTextView: TextView by bindView(R.id.homework_check_item_score)

    val commentLayout: FrameLayout by bindView(R.id.homework_check_comment_layout)

    val scoreEditText: EditText by bindView(R.id.homework_check_item_edit_text)

    val commentEditText: EditText by bindView(R.id.homework_check_item_comment_text)


    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.homework_check_comment_layout, this)
    }

    fun bindAnswer(index: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, savedInput: AnswerInput?, onScoreChanged: ((score: BigFraction, answerInput: AnswerInput) -> Unit)) {
        val question = questionEntry.question!!
        // The per-input score is derived from the entry's total score; question and questionScore
        // must be non-null or the !! throws.
        val questionScore = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        titleTextView.text = "答案 ${index + 1} 得分"
        titleCommentTextView.text = "答案 ${index + 1} 评语"
        scoreTextView.text = "分值 ${TimeFormatter.toDisplayText(questionScore)}"
        // The comment area is shown only for subjective answers.
        commentLayout.visibility = View.VISIBLE

        // Saved values are written before the watcher is attached, so restoring them does not call
        // onScoreChanged.
        if (savedInput != null) {
            // The saved score is written in its toString form, so a later edit starts from that
            // text and is parsed from it.
            scoreEditText.setText(savedInput.score.toString())
            commentEditText.setText(savedInput.comment)
        }

        scoreEditText.addTextChangedListener(ScoreTextWatcher(onScoreChanged, answerInput))

        visibility = View.VISIBLE
    }

    /**
     * Carries the callback and its AnswerInput so that each row reports its own input; only
     * afterTextChanged is overridden here.
     */
    class ScoreTextWatcher(private val onScoreChanged: ((score: BigFraction, answerInput: AnswerInput) -> Unit), private val answerInput: AnswerInput) : SimpleTextWatcher() {
        override fun afterTextChanged(editor: Editable) {
            val text = editor.toString()
            // Blank text, such as a cleared field, fires no callback, so the caller receives no
            // zero for it.
            if (!text.isBlank()) {
                onScoreChanged.invoke(ScoreParser.parse(text), answerInput)
            }
        }
    }

}
