package com.ll100.leaf.ui.common.account

import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CodeName

/**
 * Binds each CodeName row in the select_city_item layout, showing only its name.
 */
class ProvinceAdapter (provinces: ArrayList<CodeName>):
        c_2<CodeName, e_2>(R.layout.select_city_item, provinces) {

    override fun q(holder: e_2, province: CodeName) {
        // Only the name is shown; the code is kept in the list item but not displayed.
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.select_city_item_tv) as TextView
        provinceTextView.text = province.name
    }
}
