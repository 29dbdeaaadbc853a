/*
 * Builds a heading's plain text by walking the first node of the entry's formatted content
 * depth-first and appending each text node's content in order. It also records whether the entry
 * is a primary heading.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Level
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TextNode

open class HeadingEntry(entry: TestPaperEntry) : EntryListGroup(entry) {

    var text: String = ""

    private var _primaryHeading: Boolean = false

    val primaryHeading: Boolean
        get() = _primaryHeading

    init {
        // first() throws if formattedContent is empty, and only the first node's text is
        // collected.
        entry.formattedContent.first().accept(object : NodeVisitor() {
            override fun visit(level: Level) {
                for (child in level.children) {
                    child.accept(this)
                }
            }
            override fun visit(textNode: TextNode) {
                text += textNode.content
            }
        })
        _primaryHeading = entry.isPrimaryHeading
    }

    /**
     * A visitor receives this heading through onPageChanged and then onPageRemoved, in that order.
     */
    override fun accept(visitor: PageListener) {
        visitor.onPageChanged(this)
        visitor.onPageRemoved(this)
    }
}
