/*
 * Renders one row per question category with its name, its errorbag question count and a check or
 * uncheck icon. The icon state depends on whether the category id is in categoryIds, a list held
 * by reference and read each time a row binds.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory

class CategorySelectAdapter(questionCategories: List<QuestionCategory>, private val categoryIds: ArrayList<Long>) :
        BaseQuickAdapter<QuestionCategory, BaseViewHolder>(
                R.layout.errorbag_stat_group_item, questionCategories) {

    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        holder.itemView.run {
            findViewById<TextView>(R.id.errorbag_stat_group_item_name)!!
                    .text = questionCategory.name
            findViewById<TextView>(R.id.errorbag_stat_group_item_count)!!
                    .text = questionCategory.errorbagQuestionsCount.toString()
            val dividerView = findViewById<View>(R.id.divider_view)!!
            val imageView = findViewById<ImageView>(R.id.select_icon_image)!!
            imageView.visibility = View.VISIBLE
            // Only the row equal to the adapter's last item hides its divider, so the final row
            // has no trailing line.
            if (data.last() == questionCategory) {
                dividerView.visibility = View.GONE
            }
            // Membership is checked at bind time, so a later change to categoryIds shows only
            // after the row is bound again.
            if (categoryIds.contains(questionCategory.id)) {
                imageView.setImageResource(R.drawable.select_check)
            } else {
                imageView.setImageResource(R.drawable.select_uncheck)
            }
        }
    }
}
