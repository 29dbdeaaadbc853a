/*
 * Fills each row of a single-layout list with a grade's name; the forced lookup throws if the row
 * layout lacks that text view id.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.TextView
import com.ll100.bang_talk.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model2.Grade2

class GradeAdapter(grades: ArrayList<Grade2>) : BaseQuickAdapter<Grade2, BaseViewHolder>(R.layout.select_city_item, grades) {
    override fun convert(holder: BaseViewHolder, grade: Grade2) {
        val provinceTextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv)!!
        provinceTextView.text = grade.name
    }
}
