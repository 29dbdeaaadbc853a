/*
 * Shows enrollments by their student's name, each with a checked or unchecked icon. The selection
 * is the ArrayList the caller passes in, which toggleStudentship changes in place and
 * getSelectedStudentships returns. Unlike SelectStudentAdapter, it has no clear or replace
 * operation, and every change refreshes the whole list.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Enrollment

class SelectStudentshipAdapter(studentships: ArrayList<Enrollment>, private val selectedStudentships: ArrayList<Enrollment>) :
        BaseQuickAdapter<Enrollment, BaseViewHolder>(R.layout.teacher_select_student_item, studentships) {

    override fun convert(holder: BaseViewHolder, studentship: Enrollment) {
        holder.itemView.run {
            val titleTextView = findViewById<View>(R.id.teacher_publish_courseware_item) as TextView
            titleTextView.text = studentship.student.name
            val checkedIconImageView = findViewById<View>(R.id.teacher_checked_student_item_icon) as ImageView
            val unCheckedIconImageVIew = findViewById<View>(R.id.teacher_unchecked_student_item_icon) as ImageView
            // Membership uses Enrollment equality, so an equal but different Enrollment object
            // also shows as checked.
            if (selectedStudentships.contains(studentship)) {
                checkedIconImageView.visibility = View.VISIBLE
                unCheckedIconImageVIew.visibility = View.INVISIBLE
            } else {
                checkedIconImageView.visibility = View.INVISIBLE
                unCheckedIconImageVIew.visibility = View.VISIBLE
            }
        }

    }

    fun getSelectedStudentships(): ArrayList<Enrollment> {
        return selectedStudentships
    }

    /**
     * Adds the enrollment if it is absent and removes it if present, so two toggles restore the
     * earlier selection.
     */
    fun toggleStudentship(studentship: Enrollment) {
        if (selectedStudentships.contains(studentship)) {
            selectedStudentships.remove(studentship)
        } else {
            selectedStudentships.add(studentship)
        }
        notifyDataSetChanged()
    }
}
