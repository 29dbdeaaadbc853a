/*
 * Renders one card per CoursewareStat, showing the courseware name, its question count, a
 * background color derived from the name and a check icon that is checked when the courseware's id
 * is in coursewareIds. A tap passes that courseware id to onItemClicked. The adapter never edits
 * coursewareIds; the caller owns the selection and must refresh the adapter for a change to show.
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
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.model.CoursewareStat

class CoursewareSummaryAdapter(context: Context, private val summary: List<CoursewareStat>, val onItemClicked: (id: Long) -> Unit, private val coursewareIds: List<Long>) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)

    override fun getCount() = summary.size
    override fun getItem(position: Int) = summary[position]
    /**
     * Returns the position, not the courseware id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = summary[position]
        val view = inflater.inflate(R.layout.item_unit_grid, null)!!
        val holder = ViewHolder(view.findViewById(R.id.unit_name_text)!!, view.findViewById(R.id.count_text)!!, view.findViewById(R.id.card_view)!!, view.findViewById(R.id.select_icon_image)!!)
        view.tag = holder
        holder.checkIcon.visibility = View.VISIBLE
        holder.itemNameTextView.text = item.coursewareName
        // A count of 12 shows as "12 题".
        holder.countTextView.text = "${item.count} 题"
        // The color depends only on the name, so the same courseware gets the same color on every
        // bind.
        val color = ColorUtils.colorFromName(item.coursewareName)
        holder.container.setBackgroundColor(color)
        // Captures this row's coursewareId, so the callback receives an id, not a position.
        view.setOnClickListener { onItemClicked.invoke(item.coursewareId) }
        if (coursewareIds.contains(item.coursewareId)) {
            holder.checkIcon.setImageResource(R.drawable.select_check)
        } else {
            holder.checkIcon.setImageResource(R.drawable.select_uncheck)
        }
        return view
    }

    inner class ViewHolder(val itemNameTextView: TextView, val countTextView: TextView, val container: RelativeLayout, val checkIcon: ImageView)
}
