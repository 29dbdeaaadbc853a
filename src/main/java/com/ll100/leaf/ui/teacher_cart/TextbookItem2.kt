/*
 * The second-level node of the expandable list. It wraps one Textbook, expands into CoursewareItem
 * children and reports type 106 at level 1. Like the group node, it shows only its name and hides
 * the check icon, while the selection flag is only stored.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.model2.Textbook

class TextbookItem2(val textbook: Textbook, private var selected: Boolean)
    : AbstractExpandableItem<CoursewareItem>(), Selectable, Mappable {

    companion object {
        private const val SUB_TEXTBOOK = 106

        /**
         * Returns 106, the same value as getItemType, with no instance needed.
         */
        fun itemType() = SUB_TEXTBOOK
    }

    override fun getItemType(): Int {
        return SUB_TEXTBOOK
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = textbook.name
        // Hiding the check means a selected textbook looks the same as an unselected one.
        check.visibility = View.GONE
    }

    override var isSelected: Boolean get() {
        return selected
    }

    set(isSelected) {
        this.selected = isSelected
    }

    //处于二级子项目的level
    override fun getLevel(): Int {
        return 1
    }
}
