/*
 * Renders one card per schoolbook, with a nested TextbookAdapter list inside it. Each card keeps
 * only the textbooks that have at least one CoursewareStat in its summary. It groups those stats
 * by textbookId and passes both to the inner adapter, with the activity as context. onItemClicked
 * is passed down unchanged.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.SchoolbookTextbooks

class TextbookStatsAdapter2(
    stats: List<SchoolbookTextbooks>,
    private val userBaseActivity: AccountActivity,
    private val onItemClicked: (CoursewareStat) -> Unit
) : BaseQuickAdapter<SchoolbookTextbooks, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {
    override fun convert(holder: BaseViewHolder, statByTextbook: SchoolbookTextbooks) {
        holder.itemView.apply {
            val schoolbookNameText = findViewById<TextView>(R.id.schoolbook_name_text)!!
            schoolbookNameText.text = statByTextbook.schoolbook.fullname
            val summary = statByTextbook.summary
            // Textbooks without stats are dropped, and rows follow the order of
            // statByTextbook.textbooks rather than the summary; e.g. summary ids [7, 3, 7] with
            // textbooks [3, 5, 7] give rows 3 then 7.
            val unitModuleIds = summary.map { it.textbookId }.distinct()
            val unitModules = statByTextbook.textbooks.filter { it.id in unitModuleIds }
            val groupedSummary = summary.groupBy { it.textbookId }

            val recycleView = findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)!!
            val unitModuleAdapter = TextbookAdapter(
                unitModules,
                groupedSummary,
                userBaseActivity,
                onItemClicked
            )
            recycleView.adapter = unitModuleAdapter
            // A new inner adapter and layout manager are set on each bind, so a recycled card is
            // rebuilt from scratch.
            recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
        }
    }
}
