package com.ll100.leaf.ui.teacher_cart

import android.widget.TextView
import com.ll100.bang_talk.R
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.leaf.model2.Grade

/**
 * Reuses the city picker row layout to show grade names.
 */
class GradeAdapter(grades: ArrayList<Grade>) : c_2<Grade, e_2>(R.layout.select_city_item, grades) {
    override fun q(holder: e_2, grade: Grade) {
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)
        provinceTextView.text = grade.name
    }
}
