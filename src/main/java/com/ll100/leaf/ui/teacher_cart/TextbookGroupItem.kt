/*
 * The top node of an expandable list. It wraps a label paired with a list of textbooks, expands
 * into TextbookItem2 children and reports type 105 at level 0. Its selection is a plain flag set
 * from outside, and render draws only the label.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.model2.Textbook

class TextbookGroupItem(val textbookGroup: Pair<String, List<Textbook>>, private var selected: Boolean)
    : AbstractExpandableItem<TextbookItem2>(), Selectable, Mappable {

    companion object {
        private const val TEXTBOOK_GROUP = 105

        /**
         * Returns the same code as getItemType, and can be called without an instance.
         */
        fun itemType() = TEXTBOOK_GROUP
    }

    override fun getItemType(): Int {
        return TEXTBOOK_GROUP
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = textbookGroup.first
        // The check icon is hidden, so the selection flag is never drawn for this node.
        check.visibility = View.GONE
    }

    override var isSelected: Boolean get() {
        return selected
    }

    set(isSelected) {
        this.selected = isSelected
    }

    override fun getLevel(): Int {
        return 0
    }
}
