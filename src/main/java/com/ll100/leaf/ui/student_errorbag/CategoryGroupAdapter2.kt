/*
 * Shows a list of question category groups, each row holding the group title and a nested vertical
 * list of that group's categories. On every bind, convert builds a fresh CategorySelectAdapter
 * over the group's categories and the shared selected-id list. Taps on a nested row are passed out
 * through onClickChildItem.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionCategoryGroup

class CategoryGroupAdapter2(
        questionCategoryGroups: ArrayList<QuestionCategoryGroup>,
        private val onClickChildItem: (category: QuestionCategory) -> Unit,
        private val context: Context,
        private val categoryIds: ArrayList<Long>
) :
        BaseQuickAdapter<QuestionCategoryGroup, BaseViewHolder>(
                R.layout.errorbag_recycle_item, questionCategoryGroups) {

    override fun convert(holder: BaseViewHolder, categoryGroup: QuestionCategoryGroup) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)!!
        holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)!!.text = categoryGroup.group
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The same categoryIds list goes to every nested adapter, so all groups mark their
        // selection against one set of ids.
        val categoryAdapter = CategorySelectAdapter(categoryGroup.categories, categoryIds)
        recyclerView.adapter = categoryAdapter
        categoryAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Position i indexes categoryGroup.categories, the same list the nested adapter
                // was built from, so tapping nested row 0 reports the group's first category.
                onClickChildItem(categoryGroup.categories[i])
            }
        })
    }
}
