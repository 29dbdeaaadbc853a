/*
 * Backs a grid of units, showing each unit's name and its error count and calling onItemClicked
 * with the unit and its summary on tap. The units list sets the count and order, and summary is
 * searched by unitId for each cell. Each call inflates a fresh cell, which gets a background
 * colour computed from the unit name.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitSummary

class UnitGridAdapter(
    context: Context,
    private val units: List<Unit2>,
    private val summary: List<UnitSummary>,
    val onItemClicked: (Unit2, UnitSummary) -> Unit
) : BaseAdapter() {

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return units.size
    }

    /**
     * Returns the Unit2 at i, while getItemId simply reuses the position.
     */
    override fun getItem(i: Int): Any {
        return units[i]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The recycled view argument is not used; a new layout is inflated on every call.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val unit = units[position]
        // 设置view
        val view = inflater.inflate(R.layout.item_unit_grid, null)!!

        val holder = UnitViewHolder(
            view.findViewById<View>(R.id.unit_name_text) as TextView,
            view.findViewById<View>(R.id.count_text) as TextView,
            view.findViewById<View>(R.id.card_view) as RelativeLayout
        )
        view.tag = holder

        holder.itemNameTextView.text = unit.name
        // Throws if summary has no entry whose unitId equals the unit's id, so summary must cover
        // every unit.
        val unitSummary = summary.find { it.unitId == unit.id }!!
        // For example, a count of 5 shows as "5题".
        holder.countTextView.text = "${unitSummary.count}题"

        val createColor = ColorUtils.instance.colorFromName(unit.name)

        holder.container.setBackgroundColor(createColor)
        view.setOnClickListener { onItemClicked(unit, unitSummary) }
        return view
    }


    inner class UnitViewHolder(
        val itemNameTextView: TextView,
        val countTextView: TextView,
        val container: RelativeLayout
    )
}
