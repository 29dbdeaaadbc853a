/*
 * Row binder for the coursewares inside one unit group, producing the same row as
 * CoursewareAdapter: name, a trial label toggled by isTrial(), and an assignment badge derived
 * from published homework entries keyed by courseware id. UnitGroupAdapter builds a new one each
 * time it binds a unit row and passes in its shared mapping.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2

class StudyCoursewareAdapter(
    dataList: List<Courseware2>,
    private val publishedHomeworkMapping: Map<Long, List<Courseware>>,
    private val userBaseActivity: AccountActivity
) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.item_study_courseware, dataList) {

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
            // A missing key yields an empty list, which falls through to the hidden-badge branch.
            val assignCoursewares = publishedHomeworkMapping.getOrElse(courseware.id, { ArrayList() })
            // Example: entries with partitions [3, null] show the fully assigned label because one
            // entry lacks a partition, while entries [3] alone show the partially assigned label.
            if (assignCoursewares.any { it.testPaperPartitionId == null }) {
                linearLayoutDone.visibility = View.VISIBLE
                textViewDone.text = "已布置"
            } else if (assignCoursewares.isNotEmpty()) {
                linearLayoutDone.visibility = View.VISIBLE
                textViewDone.text = "部分布置"
            } else {
                linearLayoutDone.visibility = View.GONE
            }
            // The comparison uses Courseware2 equality, so any row equal to the last item also
            // hides its divider.
            if (courseware == data.last()) {
                findViewById<View>(R.id.divider_view)!!.visibility = View.GONE
            }
        }
    }

}
