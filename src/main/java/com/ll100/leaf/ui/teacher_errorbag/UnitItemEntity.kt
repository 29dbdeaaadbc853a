/*
 * An expandable row whose children are CoursewareItemEntity rows; render writes only the unit
 * name.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.teacher_cart.UnitItem

/**
 * Second-level row for one unit; its children are the coursewares tagged with the unit's tags.
 */
class UnitItemEntity(val unit: Unit2, override var isSelected: Boolean)
    : AbstractExpandableItem<CoursewareItemEntity>(), ItemEntity {

    companion object {
        fun typeCode() = UnitItem.UNIT
    }

    override fun getItemType() = typeCode()

    override fun render(title: TextView, check: ImageView) {
        title.text = unit.name
    }

    /**
     * Level 1 places it between the level-0 modules and the coursewares beneath it.
     */
    override fun getLevel(): Int = 1
}
