/*
 * Lets the user pick students of one group and reports each pick to the host GroupMainActivity.
 * onInitialize reads the arguments from newInstance, fills selectedStudents and builds the adapter
 * from the group's studentships. Each selection change goes through the adapter and then
 * notifyActivity, which also runs when the fragment becomes visible.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Teacher as Group
import com.ll100.leaf.model.Member as Student
import com.ll100.leaf.model.Teachership
import app.metadata.Version
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable
import java.util.ArrayList

@Version(R.layout.fragment_student_workathon_group)
class StudentWorkathonGroupFragment : BaseFragment() {

  val studentsListView: RecyclerView by bindView(R.id.studentship_list)
  val selectAllStudentsButton: TextView by bindView(R.id.studentship_total)
  val unselectAllStudentsButton: TextView by bindView(R.id.studentship_total_cancel)
  val updateGroupButton: TextView by bindView(R.id.studentship_total_count)
  lateinit var selectStudentListAdapter: SelectStudentAdapter
  lateinit var group: Group
  private var clazzId: Long = 0
  private val selectedStudents = ArrayList<Student>()

  companion object {
    // The list must be a java.util.ArrayList, since onInitialize casts it back to that type.
    fun newInstance(clazzId: Long, group: Group, selectStudents: List<Student>, selectedTeachership: Teachership?): StudentWorkathonGroupFragment {
      return StudentWorkathonGroupFragment().apply {
        arguments = bundleOf(
            "clazzId" to clazzId,
            "group" to group,
            "selectedStudents" to selectStudents as Serializable,
            "selectedTeachership" to selectedTeachership
        )
      }
    }
  }

  /**
   * The cast requires the host to be a GroupMainActivity; the selection sent is whatever the
   * adapter's getSelectedStudents returns.
   */
  private fun notifyActivity() {
    (activity as GroupMainActivity).bindSelection(selectStudentListAdapter.getSelectedStudents(), group)
  }

  private fun updateSelectedStudents(students: List<Student>) {
    selectStudentListAdapter.setSelectedStudents(students)
    notifyActivity()
  }

  /**
   * position indexes the same list the adapter was built from, so a tap on row 2 toggles
   * students[2].
   */
  private fun selectStudentAt(position: Int, students: List<Student>) {
    val student = students[position]
    selectStudentListAdapter.toggleStudent(student)
    notifyActivity()
  }

  /**
   * Bound to the unselect-all button: clears the adapter's selection, then reports the result.
   */
  private fun selectAllStudents() {
    selectStudentListAdapter.clearSelection()
    notifyActivity()
  }

  private fun openGroupEdit() {
    // GroupMainActivity.addResultCode is used as the request code.
    startActivityForResult(
        accountActivity().intentFor<GroupEditActivity>("clazzId" to clazzId, "group" to group),
        GroupMainActivity.addResultCode
    )
  }

  fun setupAdapter() {
    val students = group.studentships.map { it.student }
    selectStudentListAdapter = SelectStudentAdapter(students, selectedStudents)
    studentsListView.adapter = selectStudentListAdapter
    studentsListView.layoutManager = LinearLayoutManager(accountActivity())
    selectStudentListAdapter.notifyItemRangeChanged(0, students.size)
    selectAllStudentsButton.setOnClickListener {
      updateSelectedStudents(students)
    }
    unselectAllStudentsButton.setOnClickListener {
      selectAllStudents()
    }
    selectStudentListAdapter.setOnItemClickListener { _, _, position ->
      selectStudentAt(position, students)
    }
  }

  /**
   * Reports the selection before the base class handles visibility.
   */
  override fun onVisible() {
    notifyActivity()
    super.onVisible()
  }

  /**
   * Redraws every row after emptying the list given to the adapter; must run after onInitialize,
   * since selectStudentListAdapter is lateinit.
   */
  fun onReset() {
    selectedStudents.clear()
    selectStudentListAdapter.notifyDataSetChanged()
  }

  override fun onInitialize() {
    clazzId = arguments!!.getLong("clazzId")
    group = arguments!!.getSerializable("group") as Group
    val selectedTeachership = arguments!!.getSerializable("selectedTeachership") as? Teachership
    val inputStudents = arguments!!.getSerializable("selectedStudents") as ArrayList<Student>
    selectedStudents.addAll(inputStudents)
    // Runs after selectedStudents is filled, because the adapter is built with that list.
    setupAdapter()
    // A group without an id has not been saved yet and cannot be edited
    if (group.id == 0L) {
      updateGroupButton.visibility = View.GONE
    } else {
      updateGroupButton.visibility = View.VISIBLE
    }
    updateGroupButton.setOnClickListener {
      openGroupEdit()
    }
  }
}
