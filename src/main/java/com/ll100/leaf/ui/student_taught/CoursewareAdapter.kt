/*
 * Fills each courseware row in study_courseware_item with the name, the courseware_vip view (shown
 * when isTrial() is true), a done marker, and a divider hidden on the final row; it only reads the
 * list and statMapping it was given.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareProgress

class CoursewareAdapter(dataList: List<Courseware>, private val statMapping: Map<Long, CoursewareProgress>) : BaseQuickAdapter<Courseware, BaseViewHolder>(R.layout.study_courseware_item, dataList) {
    override fun convert(holder: BaseViewHolder, item: Courseware) {
        val view = holder.itemView
        val itemText = view.findViewById<TextView>(R.id.courseware_unit_text_item_name)!!
        itemText.text = item.name
        val itemIcon = view.findViewById<TextView>(R.id.courseware_vip)!!
        itemIcon.visibility = if (item.isTrial()) View.VISIBLE else View.GONE
        val itemHistory = view.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)!!
        // Only the presence of a CoursewareProgress for item.id is checked, so any recorded
        // progress shows the marker and its values are not used.
        itemHistory.visibility = if (statMapping[item.id] != null) View.VISIBLE else View.GONE

        val dividerView = view.findViewById<View>(R.id.divider_view)!!
        // The match uses equals, so a row whose item equals the last one also loses its divider,
        // e.g. duplicates in [A, B, A] hide it on rows 0 and 2.
        if (data.last() == item) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
