/*
 * Expandable level-one list entry for a unit, with CoursewareItem children; it reports view type
 * UNIT and renders only the unit name, leaving the check image untouched.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.model2.Unit2

class UnitItem(val unit: Unit2, override var isSelected: Boolean): AbstractExpandableItem<CoursewareItem>(), Selectable, Mappable {

    companion object {
        val UNIT = 102
    }

    override fun getLevel(): Int = 1

    override fun getItemType(): Int = UNIT

    override fun render(title: TextView, check: ImageView) {
        title.text = unit.name
    }
}
