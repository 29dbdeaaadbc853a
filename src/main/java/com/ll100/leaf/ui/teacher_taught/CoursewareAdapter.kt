/*
 * Binds one courseware row in the item_study_courseware layout: its name, a label shown only when
 * isTrial() is true, and an assignment badge chosen from the published-homework entries mapped by
 * courseware id. The badge reads fully assigned if any entry has no test paper partition, reads
 * partially assigned if every entry has one, and is hidden when there are none.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2

class CoursewareAdapter(dataList: List<Courseware2>, private val publishedHomeworkMapping: Map<Long, List<Courseware>>) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.item_study_courseware, dataList) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        holder.itemView.run {
            findViewById<TextView>(R.id.courseware_unit_text_item_name)!!.text = courseware.name
            val textViewVIpName = findViewById<TextView>(R.id.courseware_vip)!!
            if (courseware.isTrial()) {
                textViewVIpName.visibility = View.VISIBLE
            } else {
                textViewVIpName.visibility = View.GONE
            }
            val linearLayoutDone = findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)!!
            val textViewDone = findViewById<TextView>(R.id.item_have_done_text)!!
            // A courseware with no mapping entry gets an empty list, which leads to the branch
            // that hides the badge.
            val assignCoursewares = publishedHomeworkMapping.getOrElse(courseware.id, { ArrayList() })
            if (assignCoursewares.any { it.testPaperPartitionId == null }) {
                linearLayoutDone.visibility = View.VISIBLE
                textViewDone.text = "已布置"
            } else if (assignCoursewares.isNotEmpty()) {
                linearLayoutDone.visibility = View.VISIBLE
                textViewDone.text = "部分布置"
            } else {
                linearLayoutDone.visibility = View.GONE
            }
            // Only the row equal to the final list item hides its divider; the list is non-empty
            // whenever convert runs, so last() has an item to return.
            if (data.last() == courseware) {
                findViewById<View>(R.id.divider_view)!!.visibility = View.GONE
            }
        }
    }

}
