/*
 * Compound view that inflates view_homework_revised into itself and summarizes how many question
 * states in a list have been revised.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.RevisionStatus

class HomeworkRevisedView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    val reviseText: TextView by bindView(R.id.revise_text)
    val startReviseTextView: TextView by bindView(R.id.answer_sheet_status_titile)

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_homework_revised, this)
    }

    /**
     * With 5 items of which 2 are revised, the text reads 2/5 with 3 remaining. An empty list
     * gives 0/0 and 0.
     */
    fun showRevisionProgress(revisionItems: MutableList<QuestionState>) {
        var revisedCount = revisionItems.count { it.state == RevisionStatus.revised }
        val totalCount = revisionItems.size
        reviseText.text = "已订正 ${revisedCount}/${totalCount}, 还需要订正 ${totalCount - revisedCount} 题"
    }


}
