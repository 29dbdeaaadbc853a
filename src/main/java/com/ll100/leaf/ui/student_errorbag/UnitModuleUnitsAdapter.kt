/*
 * Renders each unit module as a card with its name, its total question count and a two-column grid
 * of the units that appear in its summary. The cells are delegated to UnitGridAdapter2, which gets
 * the same summary list, click callback and selected ids.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.model.UnitSummary
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class UnitModuleUnitsAdapter(
    unitModules: List<UnitGroup>, private val groupedSummary: Map<Long, List<UnitSummary>>,
    private val context: Context, private val onItemClicked: (unitId: Long) -> Unit,
    private val selectedUnitIds: List<Long>
) :
    BaseQuickAdapter<UnitGroup, BaseViewHolder>(R.layout.item_stats_unit_module, unitModules) {

    override fun convert(holder: BaseViewHolder, unitModule: UnitGroup) {
        val itemView = holder.itemView

        val nameText = itemView.findViewById<TextView>(R.id.unit_module_name_text)!!
        nameText.text = unitModule.name
        val summaryRaw = groupedSummary[unitModule.id] ?: listOf()
        val totalCountText = itemView.findViewById<TextView>(R.id.total_count_text)!!
        // The total counts every summary entry of the module, even one whose unit is missing from
        // unitModule.units: units 10 (2) and 11 (3) with only unit 10 in the module show 5题 over a
        // single 2题 cell.
        totalCountText.text = "${summaryRaw.sumBy { it.count }}题"

        // keep only the units that have entries in the summary
        val unitSummaryIds = summaryRaw.map { it.unitId }
        // This filter ensures UnitGridAdapter2 finds a summary for every unit it draws.
        val units = unitModule.units.filter{ unitSummaryIds.contains(it.id)}

        val gridView = itemView.findViewById<ExpandableGridView>(R.id.gridView)!!
        val adapter = UnitGridAdapter2(context, units, summaryRaw, onItemClicked, selectedUnitIds)
        gridView.adapter = adapter
        gridView.numColumns = 2
    }
}
