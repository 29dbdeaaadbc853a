/*
 * Lists schoolbooks, each with a nested vertical list of its textbooks that have error stats. For
 * each schoolbook row it keeps only the textbooks the summary mentions and groups the summary by
 * textbook id. It hands both to a new TextbookModuleStatsAdapter, together with the activity as
 * context, the courseware ids and the click callback.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.SchoolbookTextbooks

class TextbookStatsAdapter(
    stats: List<SchoolbookTextbooks>,
    private val userBaseActivity: AccountActivity,
    private val coursewareIds: List<Long>,
    private val onItemClicked: (courseware_id: Long) -> Unit
) :
    BaseQuickAdapter<SchoolbookTextbooks, BaseViewHolder>(
        R.layout.item_error_bag_stats,
        stats
    ) {

    override fun convert(holder: BaseViewHolder, statByTextbook: SchoolbookTextbooks) {
        val itemView = holder.itemView

        val schoolbookNameText = itemView.findViewById<TextView>(R.id.schoolbook_name_text)!!
        schoolbookNameText.text = statByTextbook.schoolbook.fullname

        val summary = statByTextbook.summary
        // keep only the textbooks that have entries in the summary
        val textbookIds = summary.map { it.textbookId }.distinct()
        // Order follows statByTextbook.textbooks, not the summary: summary textbook ids 7, 4, 4
        // over textbooks 4, 5, 7 give modules 4 then 7.
        val textbookModules = statByTextbook.textbooks.filter { textbookIds.contains(it.id) }
        val summaryByModuleId = summary.groupBy { it.textbookId }


        val schoolbookRecycleView = itemView.findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)!!
        // A new child adapter is built on every bind, so the nested list always reflects the
        // current row's data.
        val unitModuleAdapter = TextbookModuleStatsAdapter(textbookModules, summaryByModuleId, userBaseActivity, onItemClicked,coursewareIds)
        schoolbookRecycleView.adapter = unitModuleAdapter
        schoolbookRecycleView.layoutManager = LinearLayoutManager(userBaseActivity)
    }
}
