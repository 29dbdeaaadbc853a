/*
 * Renders one selectable row per Courseware2 partition and toggles that partition in a selection
 * list shared with the caller. Each bind builds the title, shows a published badge when some
 * homework refers to the partition's id, and picks the check icon from choseCoursewares. A click
 * changes choseCoursewares in place, rebinds every item of parentAdapter, and passes the same list
 * to onClickChildItem, so the caller always sees the current selections.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook

/**
 * choseCoursewares is owned by the caller; this adapter adds and removes entries on that list
 * directly and never keeps its own copy.
 */
class CoursewarePartitionAdapter(
        val parentAdapter: PublishUnitTextAdapter,
        val schoolbook: Schoolbook,
        val textbook: Textbook,
        private val homeworks: List<Courseware>,
        coursewares: List<Courseware2>,
        val choseCoursewares: ArrayList<CoursewareEntry>,
        val onClickChildItem: (ArrayList<CoursewareEntry>) -> Unit) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.teacher_publish_select_textbook_courseware_partition_item, coursewares) {

    override fun convert(holder: BaseViewHolder, b: Courseware2) {
        val title = holder.itemView.findViewById<View>(R.id.teacher_publish_select_textbook_courseware_item_title) as TextView
        // A null, empty or whitespace-only creatorName leaves the bare partition name; otherwise
        // partition "Unit 1" with creator "A" shows "Unit 1 - A".
        if (b.creatorName.isNullOrBlank()) {
            title.text = b.partitionName
        } else {
            title.text = "${b.partitionName} - ${b.creatorName}"
        }
        val published = holder.itemView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)!!
        // Hidden first because rows can be rebound; any number of matching homeworks just makes it
        // visible.
        published.visibility = View.GONE
        for (homework in homeworks) {
            if (homework.coursewareId == b.id) {
                published.visibility = View.VISIBLE
            }
        }

        val checked = holder.itemView.findViewById<View>(R.id.teacher_publish_select_textbook_courseware_item_checked) as ImageView

        // Here the icon is chosen by equality of whole Courseware2 objects, whereas the click
        // handler below matches by id.
        var choseLessonIds = choseCoursewares.map { it.courseware }
        if (choseLessonIds.contains(b)) {
            checked.setImageResource(R.drawable.select_check)
        } else {
            checked.setImageResource(R.drawable.select_uncheck)
        }

        holder.itemView.setOnClickListener {
            if (choseCoursewares.map { it.courseware.id }.contains(b.id)) {
                choseCoursewares.removeAll { it.courseware.id == b.id }
                checked.setImageResource(R.drawable.select_uncheck)
            } else {
                // drop any existing entry for this courseware before adding it
                choseCoursewares.removeAll { it.courseware.id == b.id }
                // New entries carry null in the second slot and the ids of this adapter's
                // schoolbook and textbook.
                choseCoursewares.add(CoursewareEntry(b, null, schoolbook.id, textbook.id))
                checked.setImageResource(R.drawable.select_check)
            }

            // Every item of parentAdapter is rebound, not only this row, so all rows it shows
            // reflect the updated shared list.
            parentAdapter.notifyItemRangeChanged(0, parentAdapter.data.size)
            onClickChildItem(choseCoursewares)
        }
    }
}
