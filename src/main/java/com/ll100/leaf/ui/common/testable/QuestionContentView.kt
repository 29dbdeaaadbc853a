/*
 * Shows a question as a tappable summary and its full content in two ContentLayouts inside an
 * inflated layout. Call populate() once after construction, since each call adds another pair of
 * views. Tapping the summary hides it and shows the children layout.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.utils.DimensionUtils
import org.jetbrains.anko.dip
import viewbinding.bindView

class QuestionContentView(context: Context, val summary: List<TextElement>, val children: List<ContentNode>) : RelativeLayout(context) {
    val summaryLayout: LinearLayout by bindView(R.id.detail_summary_layout)
    val childrenLayout: LinearLayout by bindView(R.id.detail_children_layout)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.question_content_details_view, this)
    }

    fun populate() {
        val screenWidth = DimensionUtils.screenWidth(context)
        // For example, on a 1080 px screen at density 2, 25 dp is 50 px, so the value is 1030.
        val padding = screenWidth - context.dip(25) // screen width minus side margins

        // Wraps the summary elements in one GroupNode so they render as a single node.
        val summaryParent = GroupNode().apply {
            this.children = summary
        }
        val mainSummaryView = ContentLayout(context)
        val color = ContextCompat.getColor(context, R.color.question_input_color)
        val mainSummaryViewStyle = ViewStyle(17f, padding, -1L, color)
        mainSummaryView.renderContent(listOf(summaryParent), mainSummaryViewStyle)
        summaryLayout.addView(mainSummaryView)

        val style = ViewStyle(17f, padding, -1L, ContextCompat.getColor(context, R.color.testable_text_color))
        val childrenContentView = ContentLayout(context)
        childrenContentView.renderContent(children, style)
        childrenLayout.addView(childrenContentView)

        // Tapping the summary swaps it for the full children content
        mainSummaryView.onItemClick = {
            summaryLayout.visibility = View.GONE
            childrenLayout.visibility = View.VISIBLE
        }
    }

}
