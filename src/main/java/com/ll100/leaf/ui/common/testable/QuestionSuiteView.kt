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

class QuestionSuiteView(context: Context?, val props: QuestionProps): LinearLayout(context) {
    val titleLayout: LinearLayout by ViewBindings.bindView(this, R.id.question_suite_title_layout)
    val contentLayout: LinearLayout by ViewBindings.bindView(this, R.id.question_suite_content_layout)
    val expandableLayout: ExpandableLayout by ViewBindings.bindView(this, R.id.expandable_layout)
    val arrowImage: ImageView by ViewBindings.bindView(this, R.id.question_suite_arrow_image)
    val dividerView: View by ViewBindings.bindView(this, R.id.divider_view)


    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.question_suite_view, this)
    }

    fun bindSuite(questionSuite: QuestionSuite) {
        // Copies props so the nodes built for the suite work on their own props rather than the
        // shared props.
        val newProps = props.copy()
        val toBindView = NodeViewBuilder(newProps, context)

        for (node in questionSuite.formattedContent) {
            node.accept(toBindView)
        }

        // Views are appended, so binding the same suite twice duplicates the content.
        for (view in toBindView.views) {
            contentLayout.addView(view)
        }

        titleLayout.setOnClickListener {
            // The arrow icon follows the new state: collapsing shows arrow_down and expanding
            // shows arrow_up.
            if (expandableLayout.g()) {
                expandableLayout.c()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
            } else {
                expandableLayout.e()
                arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
            }
        }
    }
}
