package com.ll100.leaf.model

open class GroupNode : ContentNode() {
    var children: List<TextElement> = mutableListOf()

    /**
     * Dispatches to the visitor's GroupNode overload; open so subclasses can reuse this dispatch.
     */
    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
