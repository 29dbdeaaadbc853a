/*
 * Shows students with a checked or unchecked icon and keeps the chosen ones in selectedStudents.
 * That list comes from the caller, and the adapter changes it in place. Each bind shows exactly
 * one of the two icons, depending on whether the list contains the student by equals.
 * toggleStudent, clearSelection and setSelectedStudents each change the list and then refresh the
 * rows.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Member

class SelectStudentAdapter(students: List<Member>, private val selectedStudents: MutableList<Member>) :
        BaseQuickAdapter<Member, BaseViewHolder>(R.layout.teacher_select_student_item, students) {

    override fun convert(holder: BaseViewHolder, student: Member) {
        holder.itemView.run {
            val titleTextView = findViewById<View>(R.id.teacher_publish_courseware_item) as TextView
            titleTextView.text = student.name
            val checkedIconImageView = findViewById<View>(R.id.teacher_checked_student_item_icon) as ImageView
            val unCheckedIconImageVIew = findViewById<View>(R.id.teacher_unchecked_student_item_icon) as ImageView
            if (selectedStudents.contains(student)) {
                checkedIconImageView.visibility = View.VISIBLE
                unCheckedIconImageVIew.visibility = View.INVISIBLE
            } else {
                checkedIconImageView.visibility = View.INVISIBLE
                unCheckedIconImageVIew.visibility = View.VISIBLE
            }
        }

    }

    fun clearSelection() {
        selectedStudents.clear()
        notifyDataSetChanged()
    }


    /**
     * Returns the same mutable list the adapter changes, so later toggles also change what a
     * caller holds.
     */
    fun getSelectedStudents(): List<Member> {
        return selectedStudents
    }

    fun toggleStudent(student: Member) {
        if (selectedStudents.contains(student)) {
            selectedStudents.remove(student)
        } else {
            selectedStudents.add(student)
        }
        // Refreshes every row in data, not only the toggled one.
        notifyItemRangeChanged(0, data.size)
    }

    /**
     * Replaces the whole selection with the given students, in the given order and with any
     * duplicates kept.
     */
    fun setSelectedStudents(students: List<Member>) {
        selectedStudents.clear()
        selectedStudents.addAll(students)
        notifyDataSetChanged()
    }
}
