/*
 * Binds each Teaching in the given list to one row built from the select_city_item layout, and
 * shows only the subject name of its teachership.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class TeachershipInfoAdapter(teachershipInfos: List<Teaching>)
    : BaseQuickAdapter<Teaching, BaseViewHolder>(R.layout.select_city_item, teachershipInfos) {

    override fun convert(holder: BaseViewHolder, teachershipInfo: Teaching) {
        holder.itemView.apply {
            val teachership = teachershipInfo.teachership
            // The !! throws if the row layout has no view with this id, so the layout and this id
            // must stay in step.
            findViewById<TextView>(R.id.select_city_item_tv)!!.text = teachership.subjectName
        }
    }
}
