/*
 * Shows one subjective answer in a teacher's homework check, where the teacher types the score.
 * bindQuestion fills the titles and full-score label and shows the comment area. It prefills the
 * score and comment from an earlier check if one is given, then attaches a text watcher. That
 * watcher parses each non-blank edit into a fraction and reports it with the answer input through
 * onScoreChanged. scoreWatcher keeps the attached watcher so a later bind can detach it.
 */
package com.ll100.leaf.ui.teacher_workout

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
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.FractionParser

import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckSubjectiveView constructor(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.homework_check_comment_layout, this)
    }

    val commentEditText: EditText
        get() = findViewById(R.id.homework_check_item_comment_text)!!

    val titleTextView: TextView
        get() = findViewById(R.id.homework_check_item_title)!!

    val titleCommentTextView: TextView
        get() = findViewById(R.id.homework_check_item_comment_title)!!

    val scoreTextView: TextView
        get() = findViewById(R.id.homework_check_item_score)!!

    val scoreEditText: EditText
        get() = findViewById(R.id.homework_check_item_edit_text)!!

    val commentLayout: FrameLayout
        get() = findViewById(R.id.homework_check_comment_layout)!!

    /**
     * Kept only so the next bindQuestion can remove it; null until the first bind.
     */
    private var scoreWatcher: ScoreTextWatcher? = null

    fun bindQuestion(position: Int, questionEntry: TestPaperEntry, answerInput: AnswerInput, exist: AnswerInput?, questionRepo: QuestionIdCollector, onScoreChanged: (BigFraction, AnswerInput) -> Unit) {
        val question = questionRepo.idIndex.getLast(questionEntry.questionId!!)!!
        // Displayed as the maximum, but typed scores are not checked against it here.
        val score = question.inputScore(answerInput.questionInputId, questionEntry.questionScore!!)

        titleTextView.text = "答案 ${position + 1} 得分"
        titleCommentTextView.text = "答案 ${position + 1} 评语"
        scoreTextView.text = "分值 ${DateFormatUtils.formatScore(score)}"
        commentLayout.visibility = View.VISIBLE
        // Detaching before the prefill keeps the earlier watcher from reporting the new text
        // against the previous answer input.
        scoreWatcher?.let { scoreEditText.removeTextChangedListener(it) }
        // With no earlier check the score and comment fields keep whatever text they already hold.
        if (exist != null) {
            scoreEditText.setText("${exist.score}")
            commentEditText.setText(exist.comment)
        }
        // Only the watcher from the latest call stays attached, so binding the same view again
        // replaces the earlier one. The prefill above runs before this line, so it does not fire
        // the callback.
        val watcher = ScoreTextWatcher(onScoreChanged, answerInput)
        scoreWatcher = watcher
        scoreEditText.addTextChangedListener(watcher)

        visibility = View.VISIBLE
    }

    /**
     * Holds the callback and answer input captured at bind time, so each report names the input
     * this view was bound to.
     */
    private class ScoreTextWatcher(private val onScoreChanged: (BigFraction, AnswerInput) -> Unit, private val answerInput: AnswerInput) : TextWatcherAdapter() {
        override fun afterTextChanged(editor: Editable) {
            val str = editor.toString()
            // Blank or cleared text reports nothing, so emptying the field leaves the last
            // reported score in place.
            if (str.isNotBlank()) {
                // The parsed fraction is passed on unchanged; a typed "3/2" goes to FractionParser
                // and its result goes straight to onScoreChanged.
                val score = FractionParser.parse(str)
                onScoreChanged(score, answerInput)
            }
        }
    }
}
