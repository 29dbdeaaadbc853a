/*
 * Lists schoolbooks, each with a nested vertical list of the unit modules that have error stats,
 * keyed by unit module the way TextbookStatsAdapter is keyed by textbook. For each row it keeps
 * the schoolbook's unit modules that the summary mentions, in the schoolbook's order. It groups
 * the summary by unitModuleId and gives both to a new UnitModuleUnitsAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.SchoolbookUnitSummary

class UnitModuleStatsAdapter(
    stats: List<SchoolbookUnitSummary>,
    private val userBaseActivity: AccountActivity,
    private val unitIds: List<Long>,
    private val onItemClicked: (unitId: Long) -> Unit
) :
    BaseQuickAdapter<SchoolbookUnitSummary, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {

    override fun convert(holder: BaseViewHolder, statByUnitModule: SchoolbookUnitSummary) {
        val itemView = holder.itemView

        val schoolbookNameText = itemView.findViewById<TextView>(R.id.schoolbook_name_text)!!
        schoolbookNameText.text = statByUnitModule.schoolbook.fullname

        val summary = statByUnitModule.summary
        // keep only the unit modules that have entries in the summary
        val unitModuleIds = summary.map { it.unitModuleId }.distinct()
        val unitModules = statByUnitModule.unitModules.filter { unitModuleIds.contains(it.id) }
        val summaryByModuleId = summary.groupBy { it.unitModuleId }

        val schoolbookRecycleView = itemView.findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)!!
        // unitIds moves to the last argument, where UnitModuleUnitsAdapter takes it as the
        // selected unit ids for its grid cells.
        val unitModuleAdapter = UnitModuleUnitsAdapter(unitModules, summaryByModuleId, userBaseActivity, onItemClicked, unitIds)
        schoolbookRecycleView.adapter = unitModuleAdapter
        // The activity serves as the Context for both the child adapter and the layout manager.
        schoolbookRecycleView.layoutManager = LinearLayoutManager(userBaseActivity)
    }
}
