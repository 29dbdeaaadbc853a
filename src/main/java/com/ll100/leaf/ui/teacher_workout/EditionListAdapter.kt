/*
 * Shows schoolbooks in groups, one row per group: each row shows the group's label and a nested
 * vertical list of its books built by SchoolbookAdapter. The one selected schoolbook is passed to
 * every nested list. A tap on a nested item is mapped back through its index to that group's own
 * list and passed to onSchoolbookSelected.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookAdapter

class EditionListAdapter(schoolbookGroups: List<Pair<String, List<Schoolbook>>>, private val selectedSchoolbook: Schoolbook?, val onSchoolbookSelected: (schoolbook: Schoolbook) -> Unit) :
        BaseQuickAdapter<Pair<String, List<Schoolbook>>, BaseViewHolder>(R.layout.item_other_schoolbook, schoolbookGroups) {

    override fun convert(holder: BaseViewHolder, pair: Pair<String, List<Schoolbook>>) {
        holder.itemView.run {

            val editionNameText: TextView = findViewById(R.id.edition_name_text)!!
            editionNameText.text = pair.first

            val schoolbooks = pair.second
            val recyclerView = findViewById<RecyclerView>(R.id.other_schoolbook_recycle)!!
            // Each bind creates a new nested adapter and layout manager, so a recycled row never
            // shows the previous group's books.
            val schoolbookAdapter = SchoolbookAdapter(schoolbooks, selectedSchoolbook)
            recyclerView.adapter = schoolbookAdapter
            recyclerView.layoutManager = LinearLayoutManager(context)

            // The index i counts within this group only. For a group of three books, i runs from 0
            // to 2, and schoolbooks[i] is the tapped book.
            schoolbookAdapter.setOnItemClickListener { _, _, i ->
                onSchoolbookSelected(schoolbooks[i])
            }
        }
    }
}
