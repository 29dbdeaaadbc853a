/*
 * A leaf row with no children. Its item type is the cart's CoursewareItem courseware type, so the
 * adapter draws it as that kind of row.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.ui.teacher_cart.CoursewareItem

/**
 * Leaf row for one courseware, under a unit or a textbook.
 */
class CoursewareItemEntity(val courseware: Courseware2, override var isSelected: Boolean) : ItemEntity {

    companion object {
        fun typeCode() = CoursewareItem.coursewareType
    }

    override fun getItemType() = typeCode()

    /**
     * Only the title is written; check is left untouched.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = courseware.name
    }
}
