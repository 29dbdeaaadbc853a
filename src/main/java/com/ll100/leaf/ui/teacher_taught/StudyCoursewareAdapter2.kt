/*
 * Binds each MediaItem unit text in the study list. It shows the item's name and an icon when any
 * of its coursewares is a repeat or speech text. A status row reflects how many of those
 * courseware ids appear among the published homework keys. Coursewares are matched to a unit text
 * by unitTextId, and only the keys of publishedHomeworkMapping are read. The divider under the row
 * equal to the last data element is hidden.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.MediaItem

class StudyCoursewareAdapter2(unitTexts: List<MediaItem>, private val publishedHomeworkMapping: HashMap<Long, Homework>, private val coursewares: ArrayList<Courseware>?) :
        BaseQuickAdapter<MediaItem, BaseViewHolder>(R.layout.item_study_courseware, unitTexts) {

    override fun convert(holder: BaseViewHolder, unitText: MediaItem) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name)!!
        val iconView = itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon)!!
        titleTextView.text = unitText.name
        val historyLayout = itemView.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)!!
        // When coursewares is null this stays null, so the icon stays hidden and the id list below is
        // empty.
        val selectedCoursewares = coursewares?.filter { it.unitTextId == unitText.id }
        // The icon is reset to GONE first and then made VISIBLE if any matching courseware
        // qualifies, so a recycled row never shows an icon from an earlier item.
        iconView.visibility = View.GONE
        selectedCoursewares?.forEach {
            if (it.isRepeatText() || it.isSpeechText()) {
                iconView.visibility = View.VISIBLE
            }
        }
        // An empty list stands in for the null case, so the status checks below need no null
        // handling.
        val coursewareIds = if (selectedCoursewares != null) selectedCoursewares.map { it.id } else arrayListOf()
        val statusTextView = itemView.findViewById<TextView>(R.id.item_have_done_text)!!
        // Show whether all, some or none of this unit text's coursewares are already assigned
        if (coursewareIds.isNotEmpty() && publishedHomeworkMapping.keys.containsAll(coursewareIds)) {
            historyLayout.visibility = View.VISIBLE
            statusTextView.text = "已布置"
        } else if (coursewareIds.any { publishedHomeworkMapping.keys.contains(it) }) {
            historyLayout.visibility = View.VISIBLE
            statusTextView.text = "部分布置"
        } else {
            historyLayout.visibility = View.GONE
        }
        val divider = itemView.findViewById<View>(R.id.divider_view)!!
        if (unitText == data.last()) {
            divider.visibility = View.GONE
        }
    }
}
