package com.ll100.leaf.model

class SectionNode : ContentNode() {
    var summary: List<TextElement> = mutableListOf()
    var children: List<ContentNode> = mutableListOf()

    /**
     * Dispatches to visitSection; children are not walked here, the visitor must descend.
     */
    override fun accept(visitor: NodeVisitor) {
        visitor.visitSection(this)
    }
}
