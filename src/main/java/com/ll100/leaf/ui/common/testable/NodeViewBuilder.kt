/*
 * Turns content nodes into Android views by visiting them. Group and level nodes each become one
 * HighlightTextView whose text a SpannableRenderer builds from the node's children. Passage nodes
 * become a thin divider line. Each visit appends to views in visit order, and ContentLayout adds
 * them as children in that order.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.Level
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.Passage
import org.jetbrains.anko.dip

open class NodeViewBuilder(private val props: ViewStyle, private val env: Context) : NodeVisitor() {
    val views: MutableList<View> = mutableListOf()

    override fun visit(node: GroupNode) {
        val textView = HighlightTextView(env, props)
        // Lets clickable spans in the rendered text respond to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The walker gets the sibling list and is moved to each child's index just before that
        // child is visited.
        val nodeWalker = NodeWalker()
        nodeWalker.nodes = node.children
        val renderer = SpannableRenderer(props.copy(), env, textView, nodeWalker)
        for (child in node.children.withIndex()) {
            nodeWalker.index = child.index
            child.value.accept(renderer)
        }
        textView.text = renderer.output
        textView.setTextColor(props.endTime)
        views.add(textView)
    }

    override fun visit(node: Level) {
        val textView = HighlightTextView(env, props)
        val localProps = props.copy()
        // Headings are rendered with the strong style added to their props.
        localProps.style.add("strong")
        val nodeWalker = NodeWalker()
        nodeWalker.nodes = node.children
        val renderer = SpannableRenderer(localProps, env, textView, nodeWalker)
        for (child in node.children.withIndex()) {
            nodeWalker.index = child.index
            child.value.accept(renderer)
        }
        textView.text = renderer.output
        textView.setTextColor(props.endTime)
        // The size is scaled after the text is built and is applied only through setTextSize.
        // Levels 1 and 2 give 1.5x (16 becomes 24), level 3 gives 1.2x and level 4 gives 1.05x.
        // Any other level keeps the base size.
        if (node.level == 1) {
            localProps.fontSize = localProps.fontSize * 1.5F
        } else if (node.level == 2) {
            localProps.fontSize = localProps.fontSize * 1.5F
        } else if (node.level == 3) {
            localProps.fontSize = localProps.fontSize * 1.2F
        } else if (node.level == 4) {
            localProps.fontSize = localProps.fontSize * 1.05F
        }
        textView.setTextSize(localProps.fontSize)
        views.add(textView)
    }

    override fun visit(node: Passage) {
        // A passage yields only a full-width 1dp line in the border color, with 30px of margin
        // above and below; its content is not rendered here.
        val view1 = RelativeLayout(env)
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, env.dip(1))
        lp.setMargins(0, 30, 0, 30)
        view1.layoutParams = lp
        view1.setBackgroundColor(ContextCompat.getColor(env, R.color.border_primary_color))
        views.add(view1)
    }
}
