package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import c.d.a.c.a.e_2
import c.d.a.c.a.b_2
import c.d.a.c.a.h.a_2
import com.ll100.leaf.utils.DimensionUtils
import java.util.LinkedList

/**
 * Tree of knowledge points at two levels; selection and expand behave as in CoursewareAdapter.
 */
class KnowledgeAdapter(entities: LinkedList<Selectable>) : b_2<Selectable, e_2>(entities) {
    private val items: LinkedList<Selectable>

    init {
        this.items = entities
        t0(KnowledgeItem.primaryType, R.layout.fragment_teacher_filter_primary_courseware_item)
        t0(KnowledgeItem.secondaryType, R.layout.fragment_teacher_filter_secondary_courseware_item)
    }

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

    private fun bindSelectCheck(item: Selectable, view: ImageView) {
        if (item.isSelected) {
            view.setImageResource(R.drawable.select_check)
        } else {
            view.setImageResource(R.drawable.select_uncheck)
        }
        // Tapping an unselected point clears all others first, keeping at most one selected.
        view.setOnClickListener {
            if (item.isSelected) {
                item.isSelected = false
            } else {
                clearSelection()
                item.isSelected = true
            }

            // Redraws the whole list because other rows' check state may have changed.
            notifyDataSetChanged()
        }
    }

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
        // Non-expandable rows keep the layout's default padding and no arrow logic.
        if (item is a_2<*>) {
            bindExpandToggle(item, indicator, holder)
            // indent each row by its knowledge level
            holder.itemView.findViewById<RelativeLayout>(R.id.container).setPadding(DimensionUtils.dpToPx(x, item.getLevel() * 12f), 0, 0, 0)
        }
    }
}
