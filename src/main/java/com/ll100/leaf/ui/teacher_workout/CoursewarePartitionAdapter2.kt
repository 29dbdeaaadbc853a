/*
 * Lists the partitions of one courseware so a teacher can pick them, marking each partition that
 * already has a matching homework and each that is in choseCoursewares. choseCoursewares is passed
 * in and changed in place, so the container adapter and this adapter see the same picks. A tap
 * toggles the partition's entry, redraws the container rows and reports the whole list through
 * onClickChildItem.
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
import com.ll100.leaf.model.PaperSummary
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook

class CoursewarePartitionAdapter2(val containerAdapter: TeacherCoursewareAdapter, val schoolbook: Schoolbook, val textbook: Textbook, val courseware: Courseware2, partitions: List<PaperSummary>, private val homeworks: List<Courseware>, val choseCoursewares: ArrayList<CoursewareEntry>, val onClickChildItem: (ArrayList<CoursewareEntry>) -> Unit) :
    BaseQuickAdapter<PaperSummary, BaseViewHolder>(
        R.layout.teacher_publish_select_textbook_courseware_partition_item,
        partitions) {

    override fun convert(holder: BaseViewHolder, partition: PaperSummary) {
        val itemView = holder.itemView
        bindPartition(itemView, partition)
    }

    fun bindPartition(convertView: View, partition: PaperSummary) {
        // 课程展开后分页的名字
        val titleTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_title)!!
        titleTextView.text = partition.name

        // 已发布或者未发布
        val publishedTextView = convertView.findViewById<TextView>(R.id.teacher_publish_select_textbook_courseware_item_status)!!
        // The label starts hidden so a recycled row does not keep an old state; it shows when any
        // homework has both this courseware's id and this partition's id.
        publishedTextView.visibility = View.GONE
        for (homework in homeworks) {
            if (homework.coursewareId == courseware.id && homework.testPaperPartitionId == partition.id) {
                publishedTextView.visibility = View.VISIBLE
            }
        }

        val checkedImageView = convertView.findViewById<ImageView>(R.id.teacher_publish_select_textbook_courseware_item_checked)!!

        val choseIds = choseCoursewares.map{ it.partition }
        if (choseIds.contains(partition)) {
            checkedImageView.setImageResource(R.drawable.select_check)
        } else {
            checkedImageView.setImageResource(R.drawable.select_uncheck)
        }
        convertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val partitionIds = choseCoursewares.map {it.partition}
                if (partitionIds.contains(partition)) {
                    // Removal matches by partition id, so every entry for this partition is
                    // dropped, whatever its courseware.
                    choseCoursewares.removeAll {it.partition?.id == partition.id }
                    checkedImageView.setImageResource(R.drawable.select_uncheck)
                } else {
                    // A whole-courseware entry (partition null) for this courseware is dropped
                    // before the partition is added, so the courseware is not held both whole and
                    // by part; the container rows are then redrawn to clear its mark.
                    choseCoursewares.removeAll { it.courseware.id == courseware.id && it.partition == null }
                    containerAdapter.notifyItemRangeChanged(0, containerAdapter.data.size)
                    choseCoursewares.add(CoursewareEntry(courseware = courseware, partition = partition, schoolbookId = schoolbook.id, textbookId = textbook.id))
                    checkedImageView.setImageResource(R.drawable.select_check)
                }
                onClickChildItem(choseCoursewares)
            }
        })
    }
}
