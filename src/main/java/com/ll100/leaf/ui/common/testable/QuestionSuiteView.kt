/*
 * Shows a question suite as a collapsible panel. It inflates its own layout and builds child views
 * by passing each node of the suite's formatted content to a NodeViewBuilder. The views that
 * builder collects are added to the content area in order. Tapping the title collapses or expands
 * the section and switches the arrow image to match.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionSuite
import net.cachapa.expandablelayout.ExpandableLayout
import viewbinding.bindView

class QuestionSuiteView(context: Context?, val props: QuestionProps): LinearLayout(context) {
    val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)
    val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)
    val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)
    val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)
    val dividerView: View by bindView(R.id.divider_view)


    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.question_suite_view, this)
    }

    fun bindSuite(questionSuite: QuestionSuite) {
        // The builder works on a copy of props rather than this view's own instance.
        val newProps = props.copy()
        val toBindView = NodeViewBuilder(newProps, context)

        for (node in questionSuite.formattedContent) {
            node.accept(toBindView)
        }

        // Each call appends another set of views, so bindSuite is meant to run once per view.
        for (view in toBindView.views) {
            contentLayout.addView(view)
        }

        titleLayout.setOnClickListener {
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
            } else {
                expandableLayout.expand()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
            }
        }
    }
}
