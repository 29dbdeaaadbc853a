/*
 * Shows each question category group as a titled card with its own nested vertical list of
 * categories, and passes taps on a nested category to the callback the caller supplied.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionCategoryGroup

class CategoryGroupAdapter(questionCategoryGroups: ArrayList<QuestionCategoryGroup>, private val onClickChildItem: (QuestionCategory) -> Unit, private val context: Context) : BaseQuickAdapter<QuestionCategoryGroup, BaseViewHolder>(R.layout.errorbag_recycle_item, questionCategoryGroups) {
    override fun convert(holder: BaseViewHolder, categoryGroup: QuestionCategoryGroup) {
        // The !! calls make a layout that lacks either view fail right here with an exception.
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)!!
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)!!
        titleTextView.text = categoryGroup.group
        recyclerView.layoutManager = LinearLayoutManager(context)
        val items = categoryGroup.categories
        // A new child adapter and layout manager are built on every bind, so a recycled card never
        // keeps the previous group's list.
        val adapter = QuestionCategoryAdapter(items)
        recyclerView.adapter = adapter
        // position indexes items, the same list the child adapter shows, so the callback gets the
        // category that was tapped.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            onClickChildItem(items.get(position))
        })
    }
}
