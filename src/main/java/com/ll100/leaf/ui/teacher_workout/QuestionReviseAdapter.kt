/*
 * Renders each AnswerInput row by handing it to a QuestionReviseEditView, together with its
 * position, the shared question entry, the paper info and the submit callback.
 */
package com.ll100.leaf.ui.teacher_workout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.TestPaperEntry

class QuestionReviseAdapter(
    private val answerInputs: List<AnswerInput>,
    private val questionEntry: TestPaperEntry,
    private val testPaperInfo: PaperBundle,
    private val submitAction: (AnswerInput) -> Unit
) : BaseQuickAdapter<AnswerInput, BaseViewHolder>(R.layout.question_revise_item, answerInputs) {

    override fun convert(holder: BaseViewHolder, answerInput: AnswerInput) {
        val view = holder.itemView

        // The !! throws if the row layout lacks this view.
        val questionItemView: QuestionReviseEditView =
            view.findViewById(R.id.question_revise_item_subjective_layout)!!

        // indexOf compares with equals, so two equal inputs would both receive the first index.
        // Each lookup scans the list linearly.
        val answerIndex = answerInputs.indexOf(answerInput)
        questionItemView.bindAnswerInput(answerIndex, questionEntry, answerInput, testPaperInfo, submitAction)
    }
}
