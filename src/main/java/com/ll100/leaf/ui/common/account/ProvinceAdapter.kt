/*
 * Binds a list of code-name pairs to rows of the city selection layout, showing only each entry's
 * name. BaseQuickAdapter holds the list and calls convert once for each row it binds, so no
 * positions are tracked here.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CodeName

class ProvinceAdapter (provinces: ArrayList<CodeName>):
        BaseQuickAdapter<CodeName, BaseViewHolder>(R.layout.select_city_item, provinces) {

    override fun convert(holder: BaseViewHolder, province: CodeName) {
        val provinceTextView: TextView = holder.itemView.findViewById<TextView>(R.id.select_city_item_tv) as TextView
        provinceTextView.text = province.name
    }
}
