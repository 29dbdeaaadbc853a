package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Grade2
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2

class SelectGradeAdapter(grades: ArrayList<Grade2>) : c_2<Grade2, e_2>(R.layout.select_city_item, grades) {

    /**
     * Reuses the city item layout and its TextView to show the grade name.
     */
    override fun q(holder: e_2, grade: Grade2) {
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.select_city_item_tv)
        provinceTextView.text = grade.name
    }
}
