/*
 * Binds the top-students list with each student's name, accuracy from the matching homework paper
 * and an overdue marker. Unlike ShareExcellentAdapter, this adapter requires every student to have
 * a paper.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView

import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.StudentHolder

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import org.jetbrains.anko.find

class ShareTopAdapter(workathoners: List<StudentHolder>, private val homeworkPapers: MutableList<HomeworkPaper>, totalScore: String) :
        BaseQuickAdapter<StudentHolder, BaseViewHolder>(R.layout.item_share_top, workathoners) {

    override fun convert(holder: BaseViewHolder, workathoner: StudentHolder) {
        val itemView = holder.itemView

        val studentNameText = itemView.find<TextView>(R.id.student_name_text)
        studentNameText.text = workathoner.student.name

        val scoreText = itemView.find<TextView>(R.id.student_score_text)

        // The !! throws NullPointerException if no paper carries this student's id.
        val study = homeworkPapers.find { it.workathonerId == workathoner.id }!!

        // A null score clears the text.
        if (study.score != null) {
            // Accuracy is shown to one decimal with a percent sign, so 92.0 becomes "92.0%".
            scoreText.text = "${String.format("%.1f", study.accuracy)}%"
        } else {
            scoreText.text = ""
        }

        val overdueText = itemView.find<TextView>(R.id.workathoner_item_overdue)
        // Both branches set the visibility, so a recycled row never keeps another student's
        // overdue state.
        if (study.overdue) {
            overdueText.visibility = View.VISIBLE
        } else {
            overdueText.visibility = View.GONE
        }

        val dividerView = itemView.find<View>(R.id.divider_view)
        // This uses equals rather than identity, so any item equal to the last element also hides
        // its divider.
        if (workathoner == data.last()) {
            dividerView.visibility = View.GONE
        }
    }
}
