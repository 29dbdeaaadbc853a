/*
 * Backs a grid of unit cells, each showing the unit name, its question count from the matching
 * UnitSummary, a background color derived from the name and a checked or unchecked icon. Tapping a
 * cell only reports the unit id through onItemClicked. The icon follows selectedUnitIds as read
 * when the cell is drawn, and the adapter never changes it on click.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitSummary
import com.ll100.leaf.utils.ColorUtils

class UnitGridAdapter2(
    context: Context,
    private val units: List<Unit2>,
    private val summary: List<UnitSummary>,
    val onItemClicked: (unit_id: Long) -> Unit,
    private val selectedUnitIds: List<Long>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount(): Int = units.size

    override fun getItem(position: Int): Any = units[position]

    /**
     * Item ids are positions, not unit ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val unit = units[position]
        val view = inflater.inflate(R.layout.item_unit_grid, null)
        val viewHolder = UnitGridViewHolder(view.findViewById<TextView>(R.id.unit_name_text)!!,
            view.findViewById<TextView>(R.id.count_text)!!,
            view.findViewById<RelativeLayout>(R.id.card_view)!!,
            view.findViewById<ImageView>(R.id.select_icon_image)!!
        )
        view.tag = viewHolder

        viewHolder.checkIcon.visibility = View.VISIBLE
        viewHolder.itemNameTextView.text = unit.name

        // Every unit needs a summary entry with the same unitId or the !! throws;
        // UnitModuleUnitsAdapter meets this by filtering units to those in the summary.
        val unitSummary: UnitSummary = summary.firstOrNull { it.unitId == unit.id }!!
        viewHolder.countTextView.text = "${unitSummary.count}题"

        val color = ColorUtils.colorFromName(unit.name)
        viewHolder.container.setBackgroundColor(color)

        view.setOnClickListener {
            onItemClicked(unit.id)
        }

        // Membership decides only the image; the icon was made visible for every cell above.
        if (selectedUnitIds.contains(unit.id)) {
            viewHolder.checkIcon.setImageResource(R.drawable.select_check)
        } else {
            viewHolder.checkIcon.setImageResource(R.drawable.select_uncheck)
        }
        return view
    }

    inner class UnitGridViewHolder(
        val itemNameTextView: TextView,
        val countTextView: TextView,
        val container: RelativeLayout,
        val checkIcon: ImageView
    )
}
