/*
 * Displays the current page's heading text in a single TextView, updated through the PageListener
 * callback.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.HeadingEntry
import com.ll100.leaf.ui.common.testable.PageListener
import viewbinding.bindView

class WorkathonStatisticsHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), PageListener {
    val view: TextView by bindView(R.id.workathon_statistics_header)

    /**
     * Empty text is shown as is; the view stays visible.
     */
    override fun onPageChanged(page: HeadingEntry) {
        view.text = page.text
    }
}
