/*
 * Fills one row per Courseware2 with its name, a badge that shows only for trial coursewares, and
 * a done layout that shows only when statMapping holds a progress entry for that courseware's id.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CoursewareListAdapter(
        coursewares: List<Courseware2>,
        private val statMapping: Map<Long, CoursewareProgress>):
        BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.textbooks_list_view_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        holder.itemView.run {
            // A missing key yields null, which is what hides the done layout below; the map's
            // values are not read here.
            val statistic = statMapping[courseware.id]
            findViewById<TextView>(R.id.study_textbooks_title_item_title)!!.text = courseware.name
            findViewById<TextView>(R.id.study_textbooks_vip)!!.apply {
                visibility = if (courseware.isTrial()){
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            // Both branches set visibility, so a recycled row never keeps the previous
            // courseware's done state.
            findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)!!.apply {
                if (statistic != null){
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            findViewById<View>(R.id.divider_view)!!.apply {
                // Uses equals against the adapter's current data list, so the row holding the
                // final item hides its divider.
                if (courseware == data.last()){
                    visibility = View.GONE
                }
            }
        }

    }
}
