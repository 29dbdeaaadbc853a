/*
 * Binds Province items to rows of select_city_item, writing each province's name into the row's
 * text view.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Province
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SelectCityAdapter(cities: ArrayList<Province>) : BaseQuickAdapter<Province, BaseViewHolder>(R.layout.select_city_item, cities) {

    override fun convert(holder: BaseViewHolder, city: Province) {
        // The view is looked up on every bind rather than kept in the holder.
        val provinceTextView: TextView = holder.itemView.findViewById(R.id.select_city_item_tv)!!
        provinceTextView.text = city.name
    }
}
