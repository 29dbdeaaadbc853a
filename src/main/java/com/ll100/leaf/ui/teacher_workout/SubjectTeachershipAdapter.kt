/*
 * Lists teaching assignments grouped by subject, one row per subject, with each row holding the
 * subject name and a nested ClazzAdapter list of its teachings. The same selection and both
 * callbacks are passed to every nested adapter, so a choice in any row reaches the same handlers.
 * A row's title is muted when it does not match the current subject selection. That match uses
 * selectedSubjectId when one is given, and otherwise uses the subject name of the first selected
 * target.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class SubjectTeachershipAdapter(teacherships: List<Pair<String, List<Teaching>>>, private val selectedTeacherships: List<PublishTarget>,
  private val selectedSubjectId: Long, private var onClazzSelected: (teacherships: List<PublishTarget>, index: Int) -> Unit, private var onStudentSelected: (teachership: Teaching) -> Unit) : BaseQuickAdapter<Pair<String, List<Teaching>>, BaseViewHolder>(R.layout.item_subject_teachership_recycle, teacherships) {
  /**
   * Replaced on every convert call, so it refers to the nested adapter of the most recently bound
   * row.
   */
  lateinit var teachershipRecycleAdapter: ClazzAdapter

  override fun convert(holder: BaseViewHolder, item: Pair<String, List<Teaching>>) {
    val view = holder.itemView

    val subjectItem = item.first
    val itemSubjectTextView = view.findViewById<TextView>(R.id.subject_item_name)!!
    itemSubjectTextView.text = subjectItem

    val teachershipList = item.second
    val teachershipRecycleView = view.findViewById<RecyclerView>(R.id.subject_item_teachership_recycle)!!
    // A new nested adapter and layout manager are built each time the row is bound.
    teachershipRecycleAdapter = ClazzAdapter(teachershipList, selectedTeacherships, selectedSubjectId, onClazzSelected, onStudentSelected)
    teachershipRecycleView.adapter = teachershipRecycleAdapter
    teachershipRecycleView.layoutManager = LinearLayoutManager(view.context)

    // Null when nothing is selected, and in that case every row is drawn in the primary colour.
    val selectedSubjectName = selectedTeacherships.firstOrNull()?.teachershipInfo?.teachership?.subjectName

    // -1L means no fixed subject, so rows are compared by name. For example, with "Math" selected,
    // the "English" row is muted and the "Math" row stays primary.
    if (selectedSubjectId == -1L) {
      if (selectedSubjectName != null && selectedSubjectName != subjectItem) {
        itemSubjectTextView.setTextColor(ContextCompat.getColor(view.context, R.color.text_muted_color))
      }
      else {
        itemSubjectTextView.setTextColor(ContextCompat.getColor(view.context, R.color.title_primary_color))
      }
    }
    else {
      // first() throws NoSuchElementException if a subject has an empty teaching list.
      if (teachershipList.first().teachership.subjectId != selectedSubjectId) {
        itemSubjectTextView.setTextColor(ContextCompat.getColor(view.context, R.color.text_muted_color))
      }
      else {
        itemSubjectTextView.setTextColor(ContextCompat.getColor(view.context, R.color.title_primary_color))
      }
    }

    val divideView = view.findViewById<View>(R.id.divider_view)!!
    // Pair equality compares both parts, so any row equal by value to the last entry also loses
    // its divider.
    if (item == data.last()) divideView.visibility = View.GONE
  }
}
