package com.ll100.leaf.model

class SectionNode : ContentNode() {
    var summary: List<TextElement> = mutableListOf()
    var children: List<ContentNode> = mutableListOf()

    /**
     * Dispatches to the visitor's SectionNode overload; children are not walked here, the visitor must descend.
     */
    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
