package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.Mappable

class CoursewareItem : Selectable, Mappable {

    /**
     * The value returned here must match a type registered with addItemType in the adapter, or the row has
     * no layout.
     */
    override fun getItemType(): Int {
        return COURSEWARE
    }

    val courseware: Courseware
    override var isSelected = false

    constructor(courseware: Courseware, isSelected: Boolean) {
        this.courseware = courseware
        this.isSelected = isSelected
    }

    /**
     * Only the title is set; the check image is drawn by the adapter's bindSelectCheck.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = courseware.name
    }

    companion object {
        /**
         * 104 must stay distinct from the other row types in the same adapter, such as the
         * knowledge types 101 and 102.
         */
        private val COURSEWARE = 104
        val coursewareType: Int
            get() = COURSEWARE
    }
}
