/*
 * Shows one row per Teaching (a class) for choosing where to publish, with a class toggle, a
 * chosen-students count and a students button. Each bind first rebuilds selectedTargets from
 * publishTargets. applySelectionState then enables or greys out the row by subject, and the icons
 * and count are drawn from selectedTargets. Tapping the toggle adds or removes that class's
 * PublishTarget and passes the list to onClazzSelected. Tapping the students section hands the
 * Teaching to onStudentSelected. publishTargets is never changed here.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class ClazzAdapter(teachershipInfos: List<Teaching>, private var publishTargets: List<PublishTarget>, private var subjectId: Long, val onClazzSelected: (List<PublishTarget>, Int) -> Unit,  val onStudentSelected: (Teaching) -> Unit) :
    BaseQuickAdapter<Teaching, BaseViewHolder>(
        R.layout.item_subject_teachership_item_recycle, teachershipInfos) {
    /**
     * Working selection, rebuilt from publishTargets on every convert call and changed by the
     * class toggle; it can be read from outside but only set here.
     */
    var selectedTargets = arrayListOf<PublishTarget>()
        private set

    private fun setRowDisabled(
        clazzSelectedSection: RelativeLayout,
        studentsSelectedSection: LinearLayout,
        clazzName: TextView,
        convertView: View,
        selectedCountText: TextView
    ) {
        clazzSelectedSection.isEnabled = false
        studentsSelectedSection.isEnabled = false
        clazzName.setTextColor(ContextCompat.getColor(convertView.context, R.color.text_muted_color))
        selectedCountText.setTextColor(ContextCompat.getColor(convertView.context, R.color.text_muted_color))
    }

    /**
     * Greys out rows that cannot be mixed with the current choice. When subjectId is -1 no subject
     * is fixed, so the first selected target's subject name decides: with a Math class already
     * chosen an English row is disabled, and with nothing chosen every row is enabled. Otherwise a
     * row is enabled only when its teachership's subjectId equals subjectId.
     */
    private fun applySelectionState(
        teachershipInfo: Teaching,
        clazzSelectedSection: RelativeLayout,
        studentsSelectedSection: LinearLayout,
        clazzName: TextView,
        convertView: View,
        selectedCountText: TextView
    ) {
        val teachership = teachershipInfo.teachership
        if (subjectId == -1L) {
            val firstSubjectName = selectedTargets.firstOrNull()?.teachershipInfo?.teachership?.subjectName
            if (firstSubjectName != null && firstSubjectName != teachership.subjectName) {
                setRowDisabled(clazzSelectedSection, studentsSelectedSection, clazzName, convertView, selectedCountText)
            } else {
                setRowEnabled(clazzSelectedSection, studentsSelectedSection, clazzName, convertView, selectedCountText)
            }
            return
        }

        if (teachership.subjectId != subjectId) {
            setRowDisabled(clazzSelectedSection, studentsSelectedSection, clazzName, convertView, selectedCountText)
        } else {
            setRowEnabled(clazzSelectedSection, studentsSelectedSection, clazzName, convertView, selectedCountText)
        }
    }

    private fun setRowEnabled(
        clazzSelectedSection: RelativeLayout,
        studentsSelectedSection: LinearLayout,
        clazzName: TextView,
        convertView: View,
        selectedCountText: TextView
    ) {
        clazzSelectedSection.isEnabled = true
        studentsSelectedSection.isEnabled = true
        clazzName.setTextColor(ContextCompat.getColor(convertView.context, R.color.text_body_color))
        selectedCountText.setTextColor(ContextCompat.getColor(convertView.context, R.color.text_secondary_color))
    }

    override fun convert(holder: BaseViewHolder, teachershipInfo: Teaching) {
        val itemView = holder.itemView

        val clazzNameTextView = itemView.findViewById<TextView>(R.id.clazz_name)!!
        val clazz = teachershipInfo.clazz
        clazzNameTextView.text = clazz.fullname
        // Copies publishTargets into the list before anything reads it, so the enable state and
        // icons below come from publishTargets rather than from earlier taps.
        selectedTargets.clear()
        selectedTargets.addAll(publishTargets)

        val clazzSelectSection = itemView.findViewById<RelativeLayout>(R.id.clazz_selected_section)!!
        val studentAllSelected = itemView.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)!!
        val studentUnSelected = itemView.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)!!
        val selectedCountTextView = itemView.findViewById<TextView>(R.id.selected_count_text)!!
        val studentSelectSection = itemView.findViewById<LinearLayout>(R.id.student_select_section)!!

        applySelectionState(teachershipInfo, clazzSelectSection, studentSelectSection, clazzNameTextView, itemView, selectedCountTextView)

        // Ids of the chosen teacherships, captured at bind time and reused by the click listener
        // below.
        val choseTeachershipInfoIds = selectedTargets.map { it.teachershipInfo }.map { it.teachership.id }
        val currentTeachershipId = teachershipInfo.teachership.id
        if (choseTeachershipInfoIds.contains(currentTeachershipId)) {
            studentAllSelected.visibility = View.VISIBLE
            studentUnSelected.visibility = View.INVISIBLE
            val selectedTeachingInfo = selectedTargets.find { it.teachershipInfo.teachership.id == currentTeachershipId }!!
            // An empty studentships list is shown as the whole class: for a 30-student class, 3
            // chosen enrollments gives "3 / 30" and none gives "30 / 30".
            if (selectedTeachingInfo.studentships.isNotEmpty()) {
                selectedCountTextView.text = "${selectedTeachingInfo.studentships.size} / ${clazz.studentshipsCount}"
            } else {
                selectedCountTextView.text = "${clazz.studentshipsCount} / ${clazz.studentshipsCount}"
            }
        } else {
            studentUnSelected.visibility = View.VISIBLE
            studentAllSelected.visibility = View.INVISIBLE
            selectedCountTextView.text = "0 / ${clazz.studentshipsCount}"
        }

        clazzSelectSection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Uses the ids captured at bind, so the toggle direction follows the state at the
                // last bind, not taps made since.
                if (choseTeachershipInfoIds.contains(currentTeachershipId)) {
                    selectedTargets.removeAll{ it.teachershipInfo.teachership.id == currentTeachershipId}
                } else {
                    // A new target has no specific students and no Teacher, which the count text
                    // reads as the whole class.
                    selectedTargets.add(PublishTarget(teachershipInfo, arrayListOf(), null))
                }
                // The index is the class's position in the bind-time id list, or -1 when the class
                // was just added.
                onClazzSelected(selectedTargets, choseTeachershipInfoIds.indexOf(currentTeachershipId))
            }
        })

        studentSelectSection.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onStudentSelected(teachershipInfo)
            }
        })
        val dividerView = itemView.findViewById<View>(R.id.divider_view)!!
        // Only the row equal to the last data item hides its divider; other rows leave it as it
        // is.
        if (teachershipInfo == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
