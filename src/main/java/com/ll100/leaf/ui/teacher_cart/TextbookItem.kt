/*
 * Expandable textbook row with CoursewareItem children, at level 0 with view type 103. render sets
 * only the title from the textbook name and leaves the check image untouched.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.model2.Textbook

class TextbookItem(val textbook: Textbook, override var isSelected: Boolean) : com.chad.library.adapter.base.entity.AbstractExpandableItem<CoursewareItem>(), Selectable, Mappable {
    companion object {
        private val TEXTBOOK = 103
        fun getTextbookType(): Int {
            return TEXTBOOK
        }
    }

    override fun getItemType(): Int {
        return TEXTBOOK
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = textbook.name
    }

    override fun getLevel(): Int {
        return 0
    }
}
