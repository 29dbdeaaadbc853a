/*
 * Shows one titled row per key of groupedTextbook. Each row holds a nested list of that key's
 * textbooks through TextbookListAdapter, which shares the same choseCoursewares list. A tap on a
 * nested textbook is passed to onItemClick.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Textbook

class UnitGroupAdapter(private val groupedTextbook: Map<String, List<Textbook>>, private val choseCoursewares: ArrayList<CoursewareEntry>, val onItemClick: (Textbook) -> Unit) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.teacher_publish_select_unit_group, groupedTextbook.keys.toList()) {

    override fun convert(holder: BaseViewHolder, textbook: String) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.teacher_publish_select_unit_group_title)!!
        titleTextView.text = textbook

        val recyclerView  = itemView.findViewById<RecyclerView>(R.id.teacher_publish_select_unit_group_list)!!
        // A key with no entry gives an empty nested list; a new nested adapter and layout manager
        // are made on every bind.
        val textbooks = groupedTextbook[textbook] ?: listOf()
        val textbookAdapter = TextbookListAdapter(textbooks, choseCoursewares)
        recyclerView.adapter = textbookAdapter
        recyclerView.layoutManager = LinearLayoutManager(itemView.context)
        textbookAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(textbooks[position])
        }
        val dividerView = itemView.findViewById<View>(R.id.divider_view)!!
        // Only the last key's row hides its divider.
        if (textbook == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
