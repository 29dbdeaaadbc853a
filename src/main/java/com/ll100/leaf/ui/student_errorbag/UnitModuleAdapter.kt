/*
 * Binds one row per UnitGroup: its name, the summed count of its UnitSummary entries, and a
 * two-column grid of its units built by UnitGridAdapter. groupedSummary is keyed by group id, and
 * UnitModuleStatsAdapter2 builds it from unitModuleId. The click callback receives both the Unit2
 * and its UnitSummary and is passed through to the grid adapter.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.model.UnitSummary
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class UnitModuleAdapter(
    unitModules: List<UnitGroup>,
    private val groupedSummary: Map<Long, List<UnitSummary>>,
    private val context: Context,
    private val onItemClicked: (Unit2, UnitSummary) -> Unit
) : BaseQuickAdapter<UnitGroup, BaseViewHolder>(
    R.layout.item_stats_unit_module,
    unitModules
) {
    override fun convert(holder: BaseViewHolder, unitModule: UnitGroup) {
        holder.itemView.apply {
            val unitModuleNameText = findViewById<TextView>(R.id.unit_module_name_text)!!
            unitModuleNameText.text = unitModule.name

            // A group with no entry gets an empty list, so its row shows 0题 and no units.
            val summary = groupedSummary[unitModule.id] ?: mutableListOf()

            val totalCountText = findViewById<TextView>(R.id.total_count_text)!!

            val totalCount = summary.sumOf { it.count }
            totalCountText.text = "${totalCount}题"

            val unitIds = summary.map { it.unitId }
            // Only the group's units that appear in the summary are kept, in the group's own
            // order; e.g. units [1, 2, 3] with summary unit ids [3, 1] show 1 then 3. The group's
            // whole summary goes to the grid alongside them.
            val units = unitModule.units.filter { it.id in unitIds }

            val gridView = findViewById<ExpandableGridView>(R.id.gridView)!!

            gridView.adapter = UnitGridAdapter(context, units, summary, onItemClicked)
            gridView.numColumns = 2
        }
    }
}
