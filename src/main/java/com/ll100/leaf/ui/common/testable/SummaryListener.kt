/*
 * Callback that passes a loaded summary together with the QuestionInput2 it belongs to.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.TextElement

interface SummaryListener {
    fun onSummaryLoaded(self: QuestionInput2, summary: List<TextElement>)
}
