/*
 * A paragraph element holding child TextElements that dispatches visitors and answers punctuation
 * queries.
 */
package com.ll100.leaf.model

class ParagraphNode : TextElement() {
    var children: List<TextElement> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    /**
     * Returns the first non-null child answer in order, e.g. children giving null then true yield
     * true; with no answer it returns false, never null.
     */
    override fun startWithPunctuation(): Boolean? {
        for (n in children) {
            return n.startWithPunctuation() ?: continue
        }
        return false
    }

}
