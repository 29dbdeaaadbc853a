package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionCategoryGroup

/**
 * Each outer row hosts its own nested list of categories, so a fresh layout manager and child
 * adapter are built on every bind; reused holders never keep the previous group's rows.
 */
class CategoryGroupAdapter(questionCategoryGroups: ArrayList<QuestionCategoryGroup>, private val onClickChildItem: (QuestionCategory) -> Unit, private val context: Context) : c_2<QuestionCategoryGroup, e_2>(R.layout.errorbag_recycle_item, questionCategoryGroups) {
    override fun q(holder: e_2, categoryGroup: QuestionCategoryGroup) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.errorbag_stat_group_list)
        val titleTextView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_title)
        titleTextView.text = categoryGroup.group
        recyclerView.layoutManager = LinearLayoutManager(context)
        val items = categoryGroup.categories
        val adapter = QuestionCategoryAdapter(items)
        recyclerView.adapter = adapter
        // The click position indexes the same items list handed to the child adapter, so the two
        // must stay the same list.
        adapter.n0(c_2.h_2 { _, _, position ->
            onClickChildItem(items.get(position))
        })
    }
}
