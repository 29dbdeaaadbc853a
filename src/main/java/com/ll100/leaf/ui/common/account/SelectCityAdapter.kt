package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Province
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2

class SelectCityAdapter(cities: ArrayList<Province>) : c_2<Province, e_2>(R.layout.select_city_item, cities) {

    /**
     * Shows only the province name in the shared select_city_item row.
     */
    override fun q(holder: e_2, city: Province) {
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.select_city_item_tv)
        provinceTextView.text = city.name
    }
}
