package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class ClazzSwitchAdapter(data: List<Teaching>, private val clazzId: Long) : c_2<Teaching, e_2>(R.layout.item_switch_clazz, data) {

    override fun q(holder: e_2, teachershipInfo: Teaching) {
        val clazz = teachershipInfo.clazz
        val itemView = holder.itemView
        val clazzNameTextView = itemView.findViewById<TextView>(R.id.clazz_name_text)
        clazzNameTextView.text = clazz.fullname
        val checkedView = itemView.findViewById<ImageView>(R.id.clazz_check_text)
        // Exactly the rows whose class id matches clazzId get the check mark; every other row has
        // it hidden.
        if (clazz.id == clazzId) {
            checkedView.visibility = View.VISIBLE
        } else {
            checkedView.visibility = View.GONE
        }
        val divider = itemView.findViewById<View>(R.id.divider_view)
        // Uses == on Teaching, so any item equal to the last element hides its divider, not only
        // the final row.
        if (w().last() == teachershipInfo) {
            divider.visibility = View.GONE
        }
    }
}
