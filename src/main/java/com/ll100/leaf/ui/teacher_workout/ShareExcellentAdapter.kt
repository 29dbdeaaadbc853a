/*
 * Lists students with their name and the accuracy from the homework paper whose workathonerId
 * matches the student's id. When a student has no paper or no score, the score view falls back to
 * its layout text, which is cached in the view's tag on the first bind.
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

class ShareExcellentAdapter(workathoners: MutableList<StudentHolder>, private val homeworkPapers: MutableList<HomeworkPaper>):
        BaseQuickAdapter<StudentHolder, BaseViewHolder>(R.layout.item_share_excellent, workathoners) {


    override fun convert(holder: BaseViewHolder, workathoner: StudentHolder) {
        val itemView = holder.itemView

        val studentNameText = itemView.find<TextView>(R.id.student_name_text)
        studentNameText.text = workathoner.student.name

        val scoreText = itemView.find<TextView>(R.id.student_score_text)
        // The original layout text is saved only once, so a recycled view can be restored after an
        // earlier bind wrote a percentage.
        if (scoreText.tag == null) scoreText.tag = scoreText.text

        val study = homeworkPapers.find { it.workathonerId == workathoner.id }

        if (study?.score != null) {
            // A non-null score decides the branch, but accuracy is what is shown, rounded to one
            // decimal; 87.25 displays as "87.3%".
            scoreText.text = "${String.format("%.1f", study.accuracy)}%"
        } else {
            scoreText.text = scoreText.tag as CharSequence
        }

        val dividerView = itemView.find<View>(R.id.divider_view)
        // This is a reference comparison, so only the exact last object in the adapter data hides
        // its divider.
        if (workathoner === data.last()) {
            dividerView.visibility = View.GONE
        }
    }

}
