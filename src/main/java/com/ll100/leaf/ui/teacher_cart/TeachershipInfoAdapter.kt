package com.ll100.leaf.ui.teacher_cart

import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class TeachershipInfoAdapter(teachershipInfos: List<Teaching>)
    : c_2<Teaching, e_2>(R.layout.select_city_item, teachershipInfos) {

    /**
     * Binds one row per Teaching. Only the teachership's subject name is shown, in a layout reused
     * from the city picker.
     */
    override fun q(holder: e_2, teachershipInfo: Teaching) {
        holder.itemView.apply {
            val teachership = teachershipInfo.teachership
            findViewById<TextView>(R.id.select_city_item_tv).text = teachership.subjectName
        }
    }
}
