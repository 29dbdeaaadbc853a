/*
 * Feeds an AdapterView with one card per courseware stat, showing its name, its count with a 题
 * suffix, and a background colour that ColorUtils picks from the name. Taps are reported through
 * onItemClicked.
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
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.utils.ColorUtils

class CoursewareAdapter(context: Context, private val summary: List<CoursewareStat>, val onItemClicked: (CoursewareStat) -> Unit) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return summary.size
    }

    override fun getItem(pos: Int): Any {
        return summary[pos]
    }

    /**
     * Positions double as ids, so an id follows the position rather than the stat if the list
     * changes.
     */
    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * The recycled widget argument is ignored: every call inflates a new view with no parent, and
     * the holder stored in its tag is never read back here.
     */
    override fun getView(pos: Int, widget: View?, parent: ViewGroup?): View {
        val courseware = summary[pos]
        val convertView = inflater.inflate(R.layout.item_unit_grid, null)
        val holder = ViewHolder(convertView!!.findViewById(R.id.unit_name_text)!!, convertView.findViewById(R.id.count_text)!!, convertView.findViewById(R.id.card_view)!!)
        convertView.tag = holder
        holder.itemNameTextView.text = courseware.coursewareName
        holder.countTextView.text = "${courseware.count} 题"
        holder.container.setBackgroundColor(ColorUtils.instance.colorFromName(courseware.coursewareName))
        // The listener captures this position's stat, so the callback receives the courseware
        // shown on this card.
        convertView.setOnClickListener {
            onItemClicked(courseware)
        }
        return convertView
    }

    inner class ViewHolder(val itemNameTextView: TextView, val countTextView: TextView, val container: RelativeLayout)

}
