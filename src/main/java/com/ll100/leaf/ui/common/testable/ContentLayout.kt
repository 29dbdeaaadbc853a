/*
 * Shows a list of content nodes as a vertical stack of views built by NodeViewBuilder, inset 10dp
 * on each side. renderContent fills the children. dispatchEvent then forwards a Testable to the
 * HighlightTextView children, and a click on any rendered view calls onItemClick.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ll100.leaf.model.ContentNode
import org.jetbrains.anko.dip

class ContentLayout(val env: Context) : LinearLayout(env) {
    init {
        orientation = LinearLayout.VERTICAL
        val contentLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contentLayoutParams.setMargins(context.dip(10), 0, context.dip(10), 0)
        this@ContentLayout.layoutParams = contentLayoutParams
    }

    /**
     * Children that are not HighlightTextView, such as Passage divider lines, are skipped.
     */
    fun dispatchEvent(event: Testable) {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            if (childView is HighlightTextView) {
                childView.onEvent(event)
            }
        }
    }

    fun renderContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val builder = NodeViewBuilder(props = props, env = env)
        for (element in formattedContent) {
            element.accept(builder)
        }
        // Views are appended after any existing children and nothing is removed, so a second call
        // adds a second copy.
        for (view in builder.views) {
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, 10, 0, 10)
            // Views that already carry params, like the Passage divider, keep them; the default's
            // 10 is in pixels, not dip.
            if (view.layoutParams == null) {
                view.layoutParams = lp
            }
            // onItemClick is read at click time, so a callback set after rendering still fires.
            view.setOnClickListener {
                onItemClick?.let { it() }
            }
            addView(view)
        }
    }

    var onItemClick: (() -> Unit)? = null
}
