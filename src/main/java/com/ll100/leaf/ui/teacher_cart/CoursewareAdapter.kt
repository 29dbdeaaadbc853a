package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_talk.R
import c.d.a.c.a.e_2
import c.d.a.c.a.b_2
import c.d.a.c.a.h.a_2
import java.util.LinkedList

/**
 * Mixed list of unit, textbook, group and courseware rows; each type code is mapped to a layout
 * below.
 */
class CoursewareAdapter(entities: LinkedList<Selectable>) : b_2<Selectable, e_2>(entities) {
    /**
     * Same list instance as passed to the base class, so clearing selection here changes the rows
     * shown.
     */
    private val items: LinkedList<Selectable>

    init {
        this.items = entities
        // Three row types share the primary layout and two share the secondary one; the layouts
        // must keep the check, title and indicator ids read in q.
        t0(UnitModuleItem.itemType2, R.layout.fragment_teacher_filter_primary_courseware_item)
        t0(UnitItem.itemType, R.layout.fragment_teacher_filter_secondary_courseware_item)
        t0(TextbookItem.itemType, R.layout.fragment_teacher_filter_primary_courseware_item)
        t0(TextbookItem2.itemType3, R.layout.fragment_teacher_filter_secondary_courseware_item)
        t0(CoursewareItem.coursewareType, R.layout.fragment_teacher_filter_thirdary_courseware_item)
        t0(TextbookGroupItem.itemType4, R.layout.fragment_teacher_filter_primary_courseware_item)
    }

    /**
     * Shows the arrow only for rows with children; the tap collapses or expands at the row's
     * current adapter position, not the position at bind time.
     */
    private fun bindExpandToggle(item: a_2<*>, view: ImageView, holder: e_2) {
        if (item.hasSubItem()) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }

        if (item.isExpanded()) {
            view.setImageResource(R.drawable.arrow_up)
        } else {
            view.setImageResource(R.drawable.arrow_down)
        }

        view.setOnClickListener {
            if (item.isExpanded()) {
                n(holder.getAdapterPosition())
            } else {
                u(holder.getAdapterPosition())
            }
        }
    }

    /**
     * Single selection: tapping an unselected row clears every other row first, so at most one row
     * is selected; tapping a selected row just deselects it.
     */
    private fun bindSelectCheck(item: Selectable, view: ImageView) {
        if (item.isSelected) {
            view.setImageResource(R.drawable.select_check)
        } else {
            view.setImageResource(R.drawable.select_uncheck)
        }
        view.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                clearSelection()
                item.isSelected = true
            }

            // A full refresh is needed because clearSelection may have changed rows that are not
            // on screen.
            notifyDataSetChanged()
        }
    }

    /**
     * Walks only the top-level list it was given; children not in that list keep their flag.
     */
    fun clearSelection() {
        for (item in items) {
            item.isSelected = false
        }
    }

    override fun q(holder: e_2, item: Selectable) {
        val check = holder.itemView.findViewById<ImageView>(R.id.check)
        val title = holder.itemView.findViewById<TextView>(R.id.title)
        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)
        item.render(title, check)
        bindSelectCheck(item, check)
        // Only expandable rows get the arrow; other rows leave the indicator as the layout sets
        // it.
        if (item is a_2<*>) {
            bindExpandToggle(item, indicator, holder)
        }
    }
}
