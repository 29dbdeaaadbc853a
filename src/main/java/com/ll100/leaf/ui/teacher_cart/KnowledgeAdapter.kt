/*
 * Shows knowledge points as an expandable list where a tap leaves only the tapped row checked, in
 * two row styles. convert draws each row's name, binds the check toggle, and for expandable rows
 * binds the expand arrow and sets a left indent from the row's level. Checking a row first clears
 * every row reachable from the given list, sub-items included, then checks the tapped one and
 * redraws all rows.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.utils.DimensionUtils
import java.util.LinkedList

class KnowledgeAdapter(entities: LinkedList<Selectable>) : BaseMultiItemQuickAdapter<Selectable, BaseViewHolder>(entities) {
    private val items: LinkedList<Selectable>

    init {
        this.items = entities
        // Level 1 points use the primary layout; every other level uses the secondary one, as
        // KnowledgeItem.getItemType decides.
        addItemType(KnowledgeItem.primaryType, R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(KnowledgeItem.secondaryType, R.layout.fragment_teacher_filter_secondary_courseware_item)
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

        view.setOnClickListener {
            if (item.isExpanded()) {
                // Reads the current position on tap, since expanding or collapsing rows above
                // shifts it.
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
        view.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                clearSelection()
                item.isSelected = true
            }

            notifyDataSetChanged()
        }
    }

    /**
     * Goes through sub-items via clearSelected, which also reaches rows currently collapsed out of
     * view.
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
        // Example: a level 2 row gets 24 dp of left padding, converted to pixels; the padding is
        // set on every bind so a recycled view never keeps another row's indent.
        if (item is AbstractExpandableItem<*>) {
            bindExpandToggle(item, indicator, holder)
            // indent each row by its knowledge level
            holder.itemView.findViewById<RelativeLayout>(R.id.container)!!.setPadding(DimensionUtils.dpToPx(mContext, item.getLevel() * 12f), 0, 0, 0)
        }
    }
}
