/*
 * An expandable node that wraps a Textbook2 as a unit module, expands into UnitItem children and
 * reports type 101 at level 0. The selection flag is stored and read through isSelected.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.model2.Textbook2

class UnitModuleItem(val unitModule: Textbook2, private var selected: Boolean)
    : AbstractExpandableItem<UnitItem>(), Selectable, Mappable {

    companion object {
        private const val UNIT_MODULE = 101

        fun itemType() = UNIT_MODULE
    }

    override fun getItemType() = UNIT_MODULE

    override fun render(title: TextView, check: ImageView) {
        // Unlike the textbook nodes, this one leaves the check icon's visibility as the caller set
        // it.
        title.text = unitModule.name
    }

    override var isSelected: Boolean get() {
        return selected
    }

    set(isSelected) {
        this.selected = isSelected
    }

    //处于一级子项目的level
    override fun getLevel(): Int {
        return 0
    }
}
