/*
 * A vertical container that renders a question's content or solution into child layouts through
 * QuestionTreeRenderer. It then forwards events and input or answer layout passes to the children
 * that are TestableTextLayout.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import org.jetbrains.anko.dip

class QuestionView(val env: Context, val bridge: SummaryListener?): LinearLayout(env) {
    lateinit var props: QuestionProps

    init {
        orientation = VERTICAL

        val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Sets 10dp side margins and full width, with the height wrapping the rendered layouts.
        lp.setMargins(context.dip(10), 0, context.dip(10), 0)
        layoutParams = lp
    }

    /**
     * Only TestableTextLayout children receive the event; other views added here are skipped.
     */
    fun dispatchEvent(event: Testable) {
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child is TestableTextLayout) {
                child.dispatchEvent(event)
            }
        }
    }

    fun renderContent(props: QuestionProps) {
        // Each render gets a fresh padding state and renderer, and its views are appended after
        // any existing children.
        val padding = TextPaddingState()
        val subject = props.question
        val renderer = QuestionTreeRenderer(props, env, padding, bridge)
        subject.formattedContent.forEach { it.accept(renderer) }
        renderer.getLayouts().forEach {
            this.addView(it)
        }
    }

    fun stopChildren() {
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child is TestableTextLayout) {
                child.layoutInputs()
            }
        }
    }

    fun releaseChildren() {
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            if (child is TestableTextLayout) {
                child.layoutAnswers()
            }
        }
    }

    fun renderSolution(props: QuestionProps) {
        val padding = TextPaddingState()
        val subject = props.question
        val renderer = QuestionTreeRenderer(props, env, padding, bridge)
        // Requires a non-null formattedSolution; otherwise this throws.
        subject.formattedSolution!!.forEach { it.accept(renderer) }
        renderer.getLayouts().forEach {
            this.addView(it)
        }
    }
}
