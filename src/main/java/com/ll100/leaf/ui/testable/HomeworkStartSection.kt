/*
 * A RelativeLayout that inflates the homework-start layout into itself and exposes its start
 * button, reminder text, estimate text and info section through bindView lookups. Callers fill the
 * estimate line with a Chinese-formatted duration taken either from a Courseware2 or from a Paper
 * together with a Courseware. Any button behaviour is wired by callers.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import app.resources.ResourceIds
import com.google.android.material.button.MaterialButton
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.utils.DateFormatUtils
import viewbinding.bindView

class HomeworkStartSection(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    val startButton by bindView<MaterialButton>(ResourceIds.homework_start_button)
    val remindInfoTextView by bindView<TextView>(ResourceIds.speakable_records_size_text)
    val estimateTimeTextView by bindView<TextView>(ResourceIds.homework_redo_text)
    val infoSection by bindView<LinearLayout>(ResourceIds.info_layout)

    init {
        // Passing this as the root attaches the inflated children to this layout, which is where
        // the bindView properties look up their ids.
        LayoutInflater.from(context).inflate(R.layout.section_homework_start, this)
    }

    fun showCoursewareEstimate(courseware: Courseware2) {
        estimateTimeTextView.text = "预估时间 ${DateFormatUtils.formatChineseDuration(courseware.estimateTime.toLong())}"
    }

    fun showHomeworkEstimate(testPaper: Paper, homework: Courseware) {
        val testPaperPartitionId = homework.testPaperPartitionId
        // A homework tied to a paper partition shows that partition's estimate; otherwise the
        // estimate of the whole paper is used.
        if (testPaperPartitionId != null) {
            // The partition id must exist in testPaper.partitions; if no id matches, the !! throws
            // a NullPointerException.
            val partition = testPaper.partitions.find { it.id == testPaperPartitionId }!!
            estimateTimeTextView.text = "预估时间 ${DateFormatUtils.formatChineseDuration(partition.estimateTime.toLong())}"
        } else {
            estimateTimeTextView.text = "预估时间 ${DateFormatUtils.formatChineseDuration(testPaper.estimateTime.toLong())}"
        }
    }

}
