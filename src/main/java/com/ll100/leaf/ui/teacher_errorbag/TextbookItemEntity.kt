/*
 * An expandable row whose children are the CoursewareItemEntity rows added by
 * FilterTextbookFragment; render writes only the textbook name and leaves the check image alone.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.teacher_cart.TextbookItem

/**
 * Top-level row for one textbook of the schoolbook; its children are the textbook's coursewares.
 */
class TextbookItemEntity(val textbook: Textbook, override var isSelected: Boolean)
    : AbstractExpandableItem<CoursewareItemEntity>(), ItemEntity {

    companion object {
        fun typeCode() = TextbookItem.getTextbookType()
    }

    override fun getItemType() = typeCode()

    override fun render(title: TextView, check: ImageView) {
        title.text = textbook.name
    }

    /**
     * Level 0 makes it a top row, with its coursewares one step below it.
     */
    override fun getLevel(): Int = 0
}
