/*
 * An expandable row whose children are the UnitItemEntity rows added by FilterModuleFragment;
 * render writes only the module name.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.ui.teacher_cart.UnitModuleItem

/**
 * Top-level row for one unit module of the schoolbook; its children are the module's units.
 */
class ModuleItemEntity(val unitModule: UnitGroup, override var isSelected: Boolean)
    : AbstractExpandableItem<UnitItemEntity>(), ItemEntity {

    companion object {
        // The cart adapter lays this type out as a primary row.
        fun typeCode() = UnitModuleItem.itemType()
    }

    override fun getItemType() = typeCode()

    override fun render(title: TextView, check: ImageView) {
        title.text = unitModule.name
    }

    /**
     * Level 0, against UnitItemEntity's level 1, tells the adapter that units nest under modules.
     */
    override fun getLevel(): Int = 0
}
