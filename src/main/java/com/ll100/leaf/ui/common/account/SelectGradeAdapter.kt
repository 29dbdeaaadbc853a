/*
 * Binds Grade2 items to rows of the select_city_item layout that provinces also use, writing each
 * grade's name into the row's text view.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Grade2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SelectGradeAdapter(grades: ArrayList<Grade2>) : BaseQuickAdapter<Grade2, BaseViewHolder>(R.layout.select_city_item, grades) {

    override fun convert(holder: BaseViewHolder, grade: Grade2) {
        // The layout and view id are the same ones SelectCityAdapter uses.
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.select_city_item_tv)!!
        provinceTextView.text = grade.name
    }
}
