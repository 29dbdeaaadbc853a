/*
 * Renders a section page as a partition header that shows the page title and hides its text view
 * when the title is empty.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.PageRenderable
import com.ll100.leaf.ui.common.testable.SectionPage

class WorkathonStatisticsPartitionHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), PageRenderable {

    val view: TextView by f.a_2.a(this, R.id.workathon_statistics_partition_header)

    override fun visit(page: SectionPage) {
        // Both branches set visibility, so a later visit with a non-empty title shows a view that
        // an earlier empty title hid; GONE also frees the space the text would use.
        if (page.title != "") {
            this.view.visibility = View.VISIBLE
        } else {
            this.view.visibility = View.GONE
        }
        var title = page.title
        view.setText(title)
    }
}
