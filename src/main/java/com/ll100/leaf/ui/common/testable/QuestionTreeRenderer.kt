/*
 * Walks a question's node tree and turns each visited node into a RelativeLayout, kept in visit
 * order. Section nodes become summary content views, group nodes become styled text layouts, and
 * passages become thin divider lines. Before each group is rendered, the number label, a
 * manual-check tag in preview and an accessibility icon are queued as prefix elements and drawn in
 * front of that group's children. getLayouts returns the collected views after traversal.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.Passage
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.model.TextNode
import org.jetbrains.anko.dip

class QuestionTreeRenderer(private val props: QuestionProps, private val env: Context, private val context: TextPaddingState, private val listener: SummaryListener?) : NodeVisitor() {
    /**
     * These flags put the label text and the accessibility icon only in the first group that can
     * take them.
     */
    private var labelAdded = false
    private var accessibilityIconAdded = false
    private val visibleLayouts = arrayListOf<RelativeLayout>()
    // Elements placed in front of the next group's children
    private var prefixElements: MutableList<TextElement> = arrayListOf()

    override fun visit(node: SectionNode) {
        val summaryView = QuestionContentView(env, node.summary, node.children)
        summaryView.populate()
        visibleLayouts.add(summaryView)
    }

    override fun visit(node: GroupNode) {
        val layout = TestableTextLayout(env, props, context, listener)
        // The span visitor gets its own copy of props and writes into the layout's textView.
        val spanVisitor = TestableSpanVisitor(env, props.copy(), context, layout.textView)
        val sectionElements = node.children
        props.getLabel()?.let {
            val labelSpan = TextNode()
            // Later groups still get a TextNode here, but with no content, so the number shows
            // only once.
            if (!labelAdded) {
                labelSpan.content = it
                labelAdded = true
            }
            prefixElements.add(labelSpan)
        }
        if (props.preview && props.question.manualCheck) {
            val spanNode = TextNode().also {
                it.content = "[批改] "
                it.style = it.style + "tp-text-muted"
            }
            prefixElements.add(spanNode)
        }
        props.question.contentAccessibility?.takeIf { !accessibilityIconAdded }?.let {
            val divSpan = AccessibilityIconSpannable(env, layout.textView, spanVisitor.output, props)
            accessibilityIconAdded = true
            prefixElements.add(divSpan)
        }
        // Prefixes go before the group's own children and are cleared so that the next group
        // doesn't repeat them.
        val children = prefixElements + sectionElements;
        prefixElements.clear()
        // The shared state holds this child list, and the index of each child is set before it is
        // visited.
        context.nodes = children
        children.forEachIndexed { i, it ->
            context.index = i
            it.accept(spanVisitor)
        }
        layout.setContent(spanVisitor.output, spanVisitor.spanMap)
        visibleLayouts.add(layout)
    }
    override fun visit(node: Passage) {
        val line = RelativeLayout(env)
        line.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, env.dip(1)
        ).also {
            // The margins are raw pixels, while the line height is converted from 1dp.
            it.setMargins(0, 30, 0, 30)
        }
        line.setBackgroundColor(ContextCompat.getColor(env, R.color.border_primary_color))
        visibleLayouts.add(line)
    }

    fun getLayouts(): List<RelativeLayout> {
        // Returns the internal list itself, so later visits still add to what the caller holds.
        return this.visibleLayouts
    }
}
