/*
 * Shows a confirmation dialog after publishing that cannot be dismissed by cancelling. It
 * summarises the targeted classes and students, lists the chosen coursewares with numbers and
 * totals their estimated time. The layout is set in onCreate, which the first show() triggers, so
 * display calls show() before touching any bound view. The confirm button is the only exit: it
 * dismisses the dialog and then runs the caller's closeAction.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry

import viewbinding.bindView

class PublishSuccessDialog(context: Context) : AlertDialog(context) {

    val listView by bindView<RecyclerView>(R.id.publish_success_workathon)
    val confirmButton by bindView<Button>(R.id.publish_success_confirm_button)
    val studentNumberTextView by bindView<TextView>(R.id.teacher_workathon_preview_student_item_number)
    val estimateTimeTextView by bindView<TextView>(R.id.teacher_workathon_preview_estimate_time_text)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.publish_success_confirm)
        // Back presses and outside taps are ignored, leaving the confirm button as the only way
        // out.
        setCancelable(false)
    }

    /**
     * Targets with selected students count only those students, and targets without any count the
     * whole class's studentshipsCount. For example, an unselected class of 30 plus a class with 4
     * chosen students gives "2 个班级 共 34 个学生".
     */
    private fun updateSummary(publishTargets: ArrayList<PublishTarget>) {
        val studentships = publishTargets.filter { !it.studentships.isEmpty() }  // 选学生
        val noStudentshipTargets = publishTargets.filter { it.studentships.isEmpty() }

        val teachersShips = noStudentshipTargets.map { it.teachershipInfo }

        val clazzes = teachersShips.map { it.clazz }
        var allNumber = clazzes.map { it.studentshipsCount }.sum()

        // 未选学生的班级按全班人数计，选了学生的按所选人数计
        allNumber += studentships.map { it.studentships }.flatten().size

        studentNumberTextView.text = "已选择 ${publishTargets.size} 个班级 共 $allNumber 个学生"
    }

    fun display(publishTargets: ArrayList<PublishTarget>,
                choseCoursewares: ArrayList<CoursewareEntry>,
                closeAction: () -> Unit) {
        // Shown first so that onCreate has set the content view before the bound views below are
        // looked up.
        show()

        updateSummary(publishTargets)

        confirmButton.setOnClickListener {
            dismiss()
            closeAction()
        }
        // Passing true turns on the sequence numbers in each row.
        val adapter = ChosenCoursewareAdapter(choseCoursewares, true)
        listView.adapter = adapter
        // With nested scrolling off, the list's scroll gestures are not coordinated with an
        // enclosing scrolling parent.
        listView.isNestedScrollingEnabled = false
        listView.layoutManager = LinearLayoutManager(context)

        var estimateTimeSum = 0
        choseCoursewares.forEach {
            // An entry's partition estimate replaces the courseware estimate when a partition is
            // present.
            estimateTimeSum += (it.partition?.estimateTime ?: it.courseware.estimateTime)
        }

        // The sum is split into minutes and seconds, so 125 becomes 2 分 5 秒.
        val minutes = estimateTimeSum / 60
        val seconds = estimateTimeSum % 60
        estimateTimeTextView.text = "预估时间 $minutes 分 $seconds 秒"
    }

}
