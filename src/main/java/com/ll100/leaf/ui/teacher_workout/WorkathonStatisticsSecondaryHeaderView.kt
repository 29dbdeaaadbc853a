/*
 * A RelativeLayout header that shows the current page's heading. As a PageListener, it receives
 * each HeadingEntry and copies that entry's text into the bound TextView.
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

class WorkathonStatisticsSecondaryHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), PageListener {
    private val viewDelegate = bindView<TextView>(R.id.workathon_statistics_secondary_header)

    val view: TextView by viewDelegate

    /**
     * Overwrites the text on every call, so the header shows whichever page was passed in last.
     */
    override fun onPageChanged(page: HeadingEntry) {
        view.text = page.text
    }
}
