package com.ll100.leaf.model

open class GroupNode : ContentNode() {
    var children: List<TextElement> = mutableListOf()

    /**
     * Dispatches to visitGroup; open so subclasses can reuse this dispatch.
     */
    override fun accept(visitor: NodeVisitor) {
        visitor.visitGroup(this)
    }
}
