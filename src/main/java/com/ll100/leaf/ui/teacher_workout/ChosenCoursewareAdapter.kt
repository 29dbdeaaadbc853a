/*
 * Binds each chosen courseware entry into a list row that shows a title made from the textbook and
 * courseware names, an optional secondary partition line and, when enabled, a 1-based sequence
 * number. The sequence number comes from searching the constructor list by uniqId, not from the
 * holder's position.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import org.jetbrains.anko.find

class ChosenCoursewareAdapter(private var choseCoursewares: List<CoursewareEntry>,
                              private var showSequence: Boolean = false) : BaseQuickAdapter<CoursewareEntry, BaseViewHolder>(R.layout.teacher_publsih_courseware_item, choseCoursewares) {

    override fun convert(holder: BaseViewHolder, choseCourseware: CoursewareEntry) {
        val itemView = holder.itemView

        if (showSequence) {
            val sequenceText = itemView.find<TextView>(R.id.teacher_publish_courseware_item_sequence)
            sequenceText.visibility = View.VISIBLE
            // indexOfFirst returns the first match, so entries sharing a uniqId all show the
            // earlier number. A miss yields -1 and displays "0.", and the third entry displays
            // "3.".
            sequenceText.text = "${choseCoursewares.indexOfFirst { it.uniqId() == choseCourseware.uniqId() } + 1}."

        }

        val titleText = itemView.find<TextView>(R.id.teacher_publish_courseware_item_title)
        titleText.text = "(${choseCourseware.courseware.textbookName})${choseCourseware.courseware.name}"

        val secondaryText = itemView.find<TextView>(R.id.teacher_publish_courseware_item_secondary)
        // Rows are recycled, so the view is made visible again here in case an earlier bind set it
        // to GONE.
        secondaryText.visibility = View.VISIBLE

        // The entry's own partition takes precedence over the courseware's partitionName. If
        // neither is set, the line is removed from the layout.
        if (choseCourseware.partition != null) {
            secondaryText.text = choseCourseware.partition!!.name
        } else if (choseCourseware.courseware.partitionName != null) {
            secondaryText.text = choseCourseware.courseware.partitionName
        } else {
            secondaryText.visibility = View.GONE
        }
    }
}
