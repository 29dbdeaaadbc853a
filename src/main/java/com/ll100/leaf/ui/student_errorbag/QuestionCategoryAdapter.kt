package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryAdapter(questionCategories: List<QuestionCategory>) : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {
    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)!!.text = questionCategory.name
        holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)!!.text = questionCategory.errorbagQuestionsCount.toString()

        val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)!!

        // The divider is hidden for any item equal to the last element of data, using
        // QuestionCategory equality, so an equal earlier item also loses its divider.
        if (data.last() == questionCategory) {
            dividerView.visibility = View.GONE
        }
    }
}
