/*
 * Shows per-question status for one page at a time in an expandable grid. Each selected page gets
 * a fresh StatAdapter, built from that page's entries plus the callback, style, inputs, revision
 * states and question collector stored on the view.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.ui.common.widget.ExpandableGridView
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState

class QuestionStatGridView(context: Context, attrs: AttributeSet) : ExpandableGridView(context, attrs), PageListener {
    lateinit var onItemClick: ((Long) -> Unit)
    lateinit var style: TestableStyle
    lateinit var questionRepo: QuestionIdCollector
    var displayInputs: List<Answer>? = ArrayList()
    var revisionItems: List<QuestionState> = ArrayList()

    /**
     * configure must run before the first page arrives, because reading the unassigned lateinit
     * fields here throws UninitializedPropertyAccessException.
     */
    override fun onPageSelected(page: QuestionPage) {
        val entries = page.entries
        val adapter = StatAdapter(entries, onItemClick, style, displayInputs, revisionItems, questionRepo)
        setAdapter(adapter)
    }

    fun configure(
        onItemClick: (Long) -> Unit,
        style: TestableStyle,
        displayInputs: List<Answer>?,
        revisionItems: List<QuestionState>,
        questionRepo: QuestionIdCollector
    ) {
        this.onItemClick = onItemClick
        this.style = style
        this.displayInputs = displayInputs
        this.revisionItems = revisionItems
        this.questionRepo = questionRepo
    }
}
