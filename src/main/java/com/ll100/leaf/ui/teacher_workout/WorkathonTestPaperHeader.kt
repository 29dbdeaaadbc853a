/*
 * A test-paper header that shows when a Workathon was published and when it is due. The layout is
 * inflated once, at construction. bindWorkathon then formats both timestamps with the shared
 * DateFormatUtils minute pattern, and it can be called again to rebind another Workathon.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import android.support.percent.PercentRelativeLayout

import com.ll100.bang_talk.R
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.DateFormatUtils
import viewbinding.bindView

class WorkathonTestPaperHeader(context: Context, attrs: AttributeSet) : PercentRelativeLayout(context, attrs) {
    private val publishTimeProperty = bindView<TextView>(R.id.workathon_homework_published_time)
    val publishTimeTextView by publishTimeProperty
    private val deadlineAtProperty = bindView<TextView>(R.id.workathon_homework_deadline_time)
    val deadlineAtTextView by deadlineAtProperty

    init {
        // Inflating into this view makes the layout's text views children of this header before
        // bindWorkathon writes to them.
        LayoutInflater.from(context).inflate(R.layout.workathon_test_paper_header, this)
    }

    fun bindWorkathon(workathon: Workathon) {
        publishTimeTextView.text = "布置时间: ${DateFormatUtils.instance.formatDate(workathon.publishedAt, DateFormatUtils.instance.dateTimeMinutePattern)}"
        // A null deadlineAt skips date formatting and shows the no-limit label, so the !! only
        // runs after the null check.
        deadlineAtTextView.text = "截止时间: ${if (workathon.deadlineAt != null) DateFormatUtils.instance.formatDate(workathon.deadlineAt!!, DateFormatUtils.instance.dateTimeMinutePattern) else "不限制"}"
    }
}
