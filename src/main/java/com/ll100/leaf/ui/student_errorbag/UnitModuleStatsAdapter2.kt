/*
 * Renders one card per schoolbook, with a nested UnitModuleAdapter list inside it. Each card keeps
 * only the unit groups that have summary entries and groups those entries by unitModuleId. The
 * inner adapter then filters again down to units, so a unit appears only if it has stats.
 * onItemClicked passes down two levels to UnitGridAdapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.SchoolbookUnitSummary
import com.ll100.leaf.model.UnitSummary

class UnitModuleStatsAdapter2(
    stats: List<SchoolbookUnitSummary>,
    private val userBaseActivity: AccountActivity,
    private val onItemClicked: (Unit2, UnitSummary) -> Unit
) : BaseQuickAdapter<SchoolbookUnitSummary, BaseViewHolder>(R.layout.item_error_bag_stats, stats) {
    override fun convert(holder: BaseViewHolder, statByUnitModule: SchoolbookUnitSummary) {
        holder.itemView.apply {
            val schoolbookNameText = findViewById<TextView>(R.id.schoolbook_name_text)!!
            schoolbookNameText.text = statByUnitModule.schoolbook.fullname
            val summary = statByUnitModule.summary
            // For example, summary unitModuleIds [4, 4, 2] with unitModules [2, 4, 6] give rows 2
            // then 4, and group 6 is hidden.
            val unitModuleIds = summary.map { it.unitModuleId }.distinct()
            val unitModules = statByUnitModule.unitModules.filter { it.id in unitModuleIds }
            val groupedSummary = summary.groupBy { it.unitModuleId }

            val recycleView = findViewById<RecyclerView>(R.id.stats_schoolbook_recycle)!!
            val unitModuleAdapter = UnitModuleAdapter(
                unitModules,
                groupedSummary,
                userBaseActivity,
                onItemClicked
            )
            recycleView.adapter = unitModuleAdapter
            // The inner list is rebuilt on each bind, so no state from a previously bound
            // schoolbook carries over to a recycled card.
            recycleView.layoutManager = LinearLayoutManager(userBaseActivity)
        }
    }
}
