/*
 * Drives a multi-type list of courseware rows where a tap leaves only the tapped row checked.
 * convert looks up the check, title and indicator views, lets the row draw its own text, then
 * binds the check toggle and, for expandable rows, the expand arrow. Tapping an unchecked row
 * first runs clearSelection over the given list and the children of expandable rows, then checks
 * it, and every tap redraws the whole list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_talk.R
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import java.util.LinkedList

/**
 * items keeps the constructor's list so clearSelection can walk it.
 */
class CoursewareAdapter(entities: LinkedList<Selectable>) : BaseMultiItemQuickAdapter<Selectable, BaseViewHolder>(entities) {
    private val items: LinkedList<Selectable>

    init {
        this.items = entities
        // Three row types share the primary layout and two share the secondary one; the layouts
        // must keep the check, title and indicator ids read in convert.
        addItemType(UnitModuleItem.itemType(), R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(UnitItem.UNIT, R.layout.fragment_teacher_filter_secondary_courseware_item)
        addItemType(TextbookItem.getTextbookType(), R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(TextbookItem2.itemType(), R.layout.fragment_teacher_filter_secondary_courseware_item)
        // CoursewareItem rows, type 104, get the third-level layout.
        addItemType(CoursewareItem.coursewareType, R.layout.fragment_teacher_filter_thirdary_courseware_item)
        addItemType(TextbookGroupItem.itemType(), R.layout.fragment_teacher_filter_primary_courseware_item)
    }

    private fun bindExpandToggle(item: AbstractExpandableItem<*>, view: ImageView, holder: BaseViewHolder) {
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

        // The position is read at tap time, not bind time, since expanding or collapsing an
        // earlier row shifts the positions of later rows.
        view.setOnClickListener {
            if (item.isExpanded()) {
                collapse(holder.getAdapterPosition())
            } else {
                expand(holder.getAdapterPosition())
            }
        }
    }

    private fun bindSelectCheck(item: Selectable, view: ImageView) {
        if (item.isSelected) {
            view.setImageResource(R.drawable.select_check)
        } else {
            view.setImageResource(R.drawable.select_uncheck)
        }
        // The listener is set again on every bind because a recycled view would otherwise keep the
        // handler of the row it showed before.
        view.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                // Example: with row A checked, tapping B clears A and any rows under it, then
                // checks B; tapping B again only unchecks it.
                clearSelection()
                item.isSelected = true
            }

            // A full refresh is needed because a tap can change the check of rows other than the
            // tapped one.
            notifyDataSetChanged()
        }
    }

    /**
     * Walks the list it was given and the children of expandable rows, so rows hidden by a
     * collapse are cleared too.
     */
    fun clearSelection() {
        for (item in items) {
            clearSelected(item)
        }
    }

    override fun convert(holder: BaseViewHolder, item: Selectable) {
        val check = holder.itemView.findViewById<ImageView>(R.id.check)!!
        val title = holder.itemView.findViewById<TextView>(R.id.title)!!
        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)!!
        item.render(title, check)
        bindSelectCheck(item, check)
        if (item is AbstractExpandableItem<*>) {
            bindExpandToggle(item, indicator, holder)
        }
    }
}
