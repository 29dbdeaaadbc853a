/*
 * A confirmation dialog shown after a page's questions are revised. It splits the homework
 * record's revision items into this page's items and the rest. Its title, messages and buttons
 * depend on whether this page still has pending items and whether other questions remain. The
 * buttons route back through the startRevision and dismissDialog callbacks.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.RevisionStatus
import com.ll100.leaf.ui.student_workout.RevisionCompletedEvent
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus

class RevisionDialog(activity: AccountActivity, private val revisionSet: HomeworkRecord?, private val questionIds: List<Long>,
        val startRevision: (List<QuestionState>) -> Unit, val dismissDialog: (RevisionDialog) -> Unit, val revisionItems: MutableList<QuestionState>) : AlertDialog(activity) {
    val titileTextView: TextView by bindView(R.id.revision_dialog_title)
    val nextButton: Button by bindView(R.id.revision_dialog_next_button)
    val redoButton: Button by bindView(R.id.revision_dialog_complete_button)
    val finishButton: Button by bindView(R.id.revision_dialog_finish_button)
    val primaryMessage: TextView by bindView(R.id.revision_dialog_primary_message)
    val secondaryMessage: TextView by bindView(R.id.revision_dialog_secondary_message)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_revision_confirm)
        // Not cancelable, so back or outside taps do not close it; the buttons are the way out.
        setCancelable(false)

        // revisionSet must be non-null here; this page's items are those whose questionId is in
        // questionIds.
        val revisionItemsOfPage = revisionSet!!.revisionItems.filter { questionIds.contains(it.questionId) }
        val unrevisedRevisionItemsOfPage = revisionItemsOfPage.filter { it.state == RevisionStatus.pending }
        val revisionItemQuestionIds = revisionItemsOfPage.map { it.questionId }
        // The remaining revision targets are entries of the shared list that are not on this page;
        // with page ids {1,2} and list ids {1,2,3}, this keeps 3 and the next button appears.
        val openedRevisionSetQuestions = revisionItems.filter { !revisionItemQuestionIds.contains(it.questionId) }
        // Checked across the whole record, not just this page, before the completion event is
        // posted.
        val allRevisionItemFinished = revisionSet.findPendingRevisionItems().isEmpty()

        if (allRevisionItemFinished) {
            EventBus.getDefault().post(RevisionCompletedEvent())
        }

        if (unrevisedRevisionItemsOfPage.isNotEmpty()) {
            // some of the questions on this page are still answered wrong.
            titileTextView.text = "订正答题错误"
            primaryMessage.text = "订正答题错误"
            secondaryMessage.text = "可以重新答题或者稍后重做"
            // Pending items on this page always offer redo; next replaces finish only when other
            // questions remain.
            if (openedRevisionSetQuestions.isNotEmpty()) {
                nextButton.visibility = View.VISIBLE
                redoButton.visibility = View.VISIBLE
                finishButton.visibility = View.GONE
            } else {
                nextButton.visibility = View.GONE
                redoButton.visibility = View.VISIBLE
                finishButton.visibility = View.VISIBLE
            }
        } else {
            // all the question are revised and they're all correct.
            titileTextView.text = "订正答题正确"
            primaryMessage.text = "订正答题正确"
            if (openedRevisionSetQuestions.isNotEmpty()) {
                secondaryMessage.text = "可以继续订正下一题"
                nextButton.visibility = View.VISIBLE
                redoButton.visibility = View.GONE
                finishButton.visibility = View.GONE
            } else {
                secondaryMessage.visibility = View.GONE
                nextButton.visibility = View.GONE
                redoButton.visibility = View.GONE
                finishButton.visibility = View.VISIBLE
            }
        }

        // Mutates the caller's list: this page's entries are removed before restarting, so
        // revision moves on to the remaining questions.
        nextButton.setOnClickListener {
            val ids = revisionItemsOfPage.map { it.questionId }
            revisionItems.removeAll { ids.contains(it.questionId) }
            startRevision(revisionItems)
        }
        finishButton.setOnClickListener {
            dismissDialog(this)
        }
        redoButton.setOnClickListener {
            // Passes the list unchanged, so this page's questions are revised again.
            startRevision(revisionItems)
        }
    }
}
