/*
 * Renders a section page as a secondary header whose text view shows the page title.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.PageRenderable
import com.ll100.leaf.ui.common.testable.SectionPage

class WorkathonStatisticsSecondaryHeaderView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), PageRenderable {

    val view: TextView by f.a_2.a(this, R.id.workathon_statistics_secondary_header)

    override fun visit(page: SectionPage) {
        val title = page.title
        // No visibility change is made here, so an empty title leaves a blank but visible text
        // view.
        view.setText(title)
    }
}
