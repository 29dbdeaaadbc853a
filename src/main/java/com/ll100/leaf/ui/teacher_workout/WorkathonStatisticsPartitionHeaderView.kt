/*
 * Shows a partition heading that appears only when the current page has heading text.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.HeadingEntry
import com.ll100.leaf.ui.common.testable.PageListener
import viewbinding.bindView

class WorkathonStatisticsPartitionHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), PageListener {

    val view: TextView by bindView(R.id.workathon_statistics_partition_header)

    override fun onPageChanged(page: HeadingEntry) {
        // GONE rather than INVISIBLE, so an empty heading takes no layout space. The text is still
        // assigned in both cases.
        if (page.text == "") {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        view.text = page.text
    }
}
