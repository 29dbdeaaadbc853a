/*
 * Shows textbooks in named groups, with one row per map key. Each row holds a horizontal list
 * driven by RecommendTextbookAdapter. Clicks in any nested list go to the single onClickTextbook
 * callback.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Textbook

class TextbookGroupAdapter(
    groupedTextbookMapping: Map<String, List<Textbook>>,
    private val userBaseActivity: AccountActivity,
    val onClickTextbook: (textbook: Textbook) -> Unit
) : RecyclerView.Adapter<TextbookGroupAdapter.GroupViewHolder>() {
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView = itemView.findViewById<TextView>(R.id.teacher_study_group_title)!!
        val recycleView = itemView.findViewById<RecyclerView>(R.id.teacher_study_unit_recycle)!!
    }

    private val groupMapping = groupedTextbookMapping
    /**
     * Positions follow the key order of the map passed in, copied once at construction.
     */
    private val groupNames = groupedTextbookMapping.keys.toMutableList()

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val groupName = groupNames[position]
        // A name with no entry falls back to an empty list, which gives a titled row with no
        // cards.
        val textbooks = groupMapping[groupName] ?: arrayListOf()
        holder.titleTextView.text = groupName
        // Each bind creates a new layout manager and a new nested adapter, so a recycled row drops
        // the previous group's list entirely.
        holder.recycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.HORIZONTAL, false)
        val adapter = RecommendTextbookAdapter(userBaseActivity, textbooks) {
            onClickTextbook(it)
        }
        holder.recycleView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.teacher_study_group_recycle_item, parent, false)
        return GroupViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // groupNames was copied from the same keys, so this count matches the positions read from
        // groupNames.
        return groupMapping.size
    }
}
