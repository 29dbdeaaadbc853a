/*
 * Shows a footer for a teacher's view of one assignment: a coloured progress summary and a review
 * button. bind counts finished, checked and confirmed papers and the answer sheets that still have
 * pending questions. These counts decide both the summary text and the button's label and enabled
 * state.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.StudentHolder
import viewbinding.bindView

class TeacherWorkoutFooterSection(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.section_teacher_workout, this)
    }

    val publishedInfoText: TextView by bindView(R.id.speakable_records_size_text)

    val publishButton: TextView by bindView(R.id.homework_redo_button)

    /**
     * Builds "已完成 f / t 人，待批改 p 人" where p = finishedSize - checkedSize. Both numeric parts are
     * coloured with teacher_theme. For finished 3, total 5 and checked 1, it shows "3 / 5" and a
     * pending count of 2. The result is negative if checkedSize exceeds finishedSize.
     */
    private fun buildSummaryText(finishedSize: Int, totalSize: Int, checkedSize: Int): SpannableStringBuilder {
        // 已完成 1/3 人，待批改 1 人
        val reviewSpannable = SpannableStringBuilder("已完成 ")

        val countSpannable = SpannableString("$finishedSize / $totalSize ")
        countSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.teacher_theme)), 0, countSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        reviewSpannable.append(countSpannable)
        reviewSpannable.append("人，待批改 ")

        val updatedCount = finishedSize - checkedSize
        val updateSizeSpannable = SpannableString("$updatedCount ")
        updateSizeSpannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.teacher_theme)), 0, updateSizeSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        reviewSpannable.append(updateSizeSpannable)
        reviewSpannable.append("人")

        return reviewSpannable
    }

    fun bind(homeworkPapers: List<HomeworkPaper>?, answerSheets: List<HomeworkRecord>, workathoners: List<StudentHolder>) {
        // A null paper list leaves all three counts at 0 through the elvis defaults.
        val finishedPapers= homeworkPapers?.filter { paper -> paper.isFinished }
        val checkedPapers= homeworkPapers?.filter { paper -> paper.isChecked }
        val confirmedPapers= homeworkPapers?.filter { paper -> paper.isConfirmed }

        val finishedSize = finishedPapers?.size ?: 0
        val checkedSize = checkedPapers?.size ?: 0
        val confirmedSize = confirmedPapers?.size ?: 0

        // The third argument is the confirmed count, not the checked count. So for 4 finished and
        // 1 confirmed, the pending count shown is 3. The total comes from workathoners, not from
        // the papers.
        val reviewSpannable = buildSummaryText(finishedSize, workathoners.size, confirmedSize)
        publishedInfoText.text = reviewSpannable

        // Counts answer sheets that still have at least one pending question; this count only
        // affects the button's label.
        val updatedPapers = answerSheets.filter { sheet -> sheet.pendingQuestionsCount > 0 }
        val updatedSize = updatedPapers.size

        // Branch order matters. With 0 finished papers, the first branch wins even though all
        // counts are equal, so the button reads "批阅" and is disabled. For finished, checked and
        // confirmed all equal to 4, the button shows "已批阅" and is disabled. With any pending
        // sheets it is enabled as "批改"; otherwise it is enabled as "批阅".
        if (finishedSize == 0) {
            publishButton.isEnabled = false
            publishButton.text = "批阅"
        } else if (confirmedSize == checkedSize && checkedSize == finishedSize) {
            publishButton.isEnabled = false
            publishButton.text = "已批阅"
        } else if (updatedSize > 0) {
            publishButton.isEnabled = true
            publishButton.text = "批改"
        } else {
            publishButton.isEnabled = true
            publishButton.text = "批阅"
        }
    }
}
