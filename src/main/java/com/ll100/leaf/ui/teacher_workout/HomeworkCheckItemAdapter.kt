/*
 * Binds each student's answer input for one question to a check row. Scored questions use the
 * subjective view, and all other rules use the objective view. Scores reported by either view, and
 * comments typed into either view's comment field, are never written to the shown answer input.
 * They go to a separate checked copy kept in the caller's checkedAnswerInputs map under the same
 * id, so the caller sees every edit. ensureCheckedAnswer creates that copy on first use, and both
 * updateScore and the text watchers go through it. Because rows are recycled, each bind first
 * removes the watchers left on the row's edit texts by its earlier answer, and only then attaches
 * new ones.
 */
package com.ll100.leaf.ui.teacher_workout

import android.text.Editable
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry
import org.apache.commons.math3.fraction.BigFraction

class HomeworkCheckItemAdapter(private val answerInputs: List<AnswerInput>, private val questionEntry: TestPaperEntry,
                               private val checkedAnswerInputs: MutableMap<Long, AnswerInput>, private val questionRepo: QuestionIdCollector,
                               suiteRepo: MediaLoader
) : BaseQuickAdapter<AnswerInput, BaseViewHolder>(R.layout.homework_check_item, answerInputs) {

    /**
     * Keyed by the comment EditText instance. Each value is the watcher last attached to that
     * field, so the next bind of the recycled view can detach it.
     */
    private val commentWatchers = HashMap<Any, TextWatcherAdapter>()

    override fun convert(holder: BaseViewHolder, answerInput: AnswerInput) {
        val view = holder.itemView

        val question = questionRepo.idIndex.getLast(questionEntry.questionId ?: -1L)!!
        // Position found by an equality search in the list passed in, not taken from the holder.
        val index = answerInputs.indexOf(answerInput)
        val subjectiveView = view.findViewById<HomeworkCheckSubjectiveView>(R.id.homework_check_item_text_check_layout)!!
        val objectiveView = view.findViewById<HomeworkCheckObjectiveView>(R.id.homework_check_item_state_layout)!!
        // Null while the map has no entry for this id. It is handed only to the subjective view.
        val checkedAnswerInput = checkedAnswerInputs[answerInput.id]
        // Detached before binding so the earlier row's watcher can no longer write comments into
        // that row's checked answer.
        commentWatchers[subjectiveView.commentEditText]?.let { subjectiveView.commentEditText.removeTextChangedListener(it) }
        commentWatchers[objectiveView.commentEditText]?.let { objectiveView.commentEditText.removeTextChangedListener(it) }
        // Scored questions are checked in the subjective layout, all others in the objective one
        if (question.scoreRule == ScoreKind.score) {
            subjectiveView.bindQuestion(index, questionEntry, answerInput, checkedAnswerInput, questionRepo) { score, aI ->
                updateScore(score, aI)
            }
            objectiveView.visibility = View.GONE
        } else {
            objectiveView.bindQuestion(index, questionEntry, answerInput, questionRepo) { score, aI ->
                updateScore(score, aI)
            }
            subjectiveView.visibility = View.GONE
        }
        // Each bind replaces the watcher left on a recycled view by its earlier row.
        val subjectiveWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(editor: Editable) {
                // Both watchers write the same comment field, so the visible view supplies it.
                ensureCheckedAnswer(answerInput).comment = editor.toString()
            }
        }
        commentWatchers[subjectiveView.commentEditText] = subjectiveWatcher
        subjectiveView.commentEditText.addTextChangedListener(subjectiveWatcher)
        val objectiveWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(editor: Editable) {
                ensureCheckedAnswer(answerInput).comment = editor.toString()
            }
        }
        commentWatchers[objectiveView.commentEditText] = objectiveWatcher
        objectiveView.commentEditText.addTextChangedListener(objectiveWatcher)
    }

    // Returns the checked copy of the given answer input, creating and storing it on first use
    fun ensureCheckedAnswer(answerInput: AnswerInput): AnswerInput {
        var checkedAnswer = checkedAnswerInputs.get(answerInput.id)
        if (checkedAnswer == null) {
            // The new copy carries only the id. Score and comment are filled in later by
            // updateScore and the watchers.
            checkedAnswer = AnswerInput()
            checkedAnswer.id = answerInput.id
            checkedAnswerInputs.put(answerInput.id, checkedAnswer)
        }
        return checkedAnswer
    }

    /**
     * Callback target of both check views. Every call replaces any score stored earlier for the
     * same answer id.
     */
    fun updateScore(score: BigFraction, answerInput: AnswerInput) {
        val checkedAnswer = ensureCheckedAnswer(answerInput)
        checkedAnswer.score = score
    }
}
