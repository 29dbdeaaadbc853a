/*
 * Binds one row per Textbook: its name, the summed count of its CoursewareStat entries, and a
 * two-column grid of those entries built by CoursewareAdapter. groupedSummary is keyed by textbook
 * id, and TextbookStatsAdapter2 builds it by grouping on textbookId. Clicks in the grid reach
 * onItemClicked unchanged.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class TextbookAdapter(
    unitModules: List<Textbook>,
    private val groupedSummary: Map<Long, List<CoursewareStat>>,
    private val context: Context,
    private val onItemClicked: (CoursewareStat) -> Unit
) : BaseQuickAdapter<Textbook, BaseViewHolder>(
    R.layout.item_stats_unit_module,
    unitModules
) {
    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        holder.itemView.apply {
            val unitModuleNameText = findViewById<TextView>(R.id.unit_module_name_text)!!
            unitModuleNameText.text = textbook.name

            // A textbook with no entry gets an empty list, so its row shows 0题 and an empty grid.
            val summary = groupedSummary[textbook.id] ?: mutableListOf()

            val totalCountText = findViewById<TextView>(R.id.total_count_text)!!
            val gridView = findViewById<ExpandableGridView>(R.id.gridView)!!

            // For example, entries with counts 3 and 4 show "7题".
            val totalCount = summary.sumOf { it.count }
            totalCountText.text = "${totalCount}题"
            gridView.adapter = CoursewareAdapter(context, summary, onItemClicked)
            gridView.numColumns = 2
        }
    }
}
