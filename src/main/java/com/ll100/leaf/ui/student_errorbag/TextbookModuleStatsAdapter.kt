/*
 * Renders each textbook as a card with its name, its total question count and a two-column grid of
 * its courseware stats. TextbookStatsAdapter builds it with stats already grouped by textbook id,
 * and the click callback and courseware id list pass straight through to CoursewareSummaryAdapter.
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

class TextbookModuleStatsAdapter(
    unitModules: List<Textbook>, private val groupedSummary: Map<Long, List<CoursewareStat>>,
    private val context: Context, private val onItemClicked: (courseware_id: Long) -> Unit,
    private val coursewareIds: List<Long>
) :
    BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.item_stats_unit_module, unitModules) {

    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        val itemView = holder.itemView

        val nameText = itemView.findViewById<TextView>(R.id.unit_module_name_text)!!
        nameText.text = textbook.name
        // A textbook with no key in the map gets an empty list, so its card reads 0题 and its grid
        // gets no stats.
        val summaryRaw = groupedSummary[textbook.id] ?: listOf()
        val totalCountText = itemView.findViewById<TextView>(R.id.total_count_text)!!
        val gridView = itemView.findViewById<ExpandableGridView>(R.id.gridView)!!
        // Sums count over all stats of this textbook, for example counts 3 and 5 give 8题.
        totalCountText.text = "${summaryRaw.sumBy { it.count }}题"

        val adapter = CoursewareSummaryAdapter(context, summaryRaw, onItemClicked,coursewareIds)
        gridView.adapter = adapter
        gridView.numColumns = 2
    }
}
