/*
 * Abstract heading node: level stays 0 until a subclass sets it, and accept hands the node itself
 * to the visitor.
 */
package com.ll100.leaf.model

/**
 * Heading node (h1 to h4); each subclass sets its level, and the text runs are its children.
 */
abstract class Level : ContentNode() {
    var level: Int = 0
    var children: List<TextElement> = mutableListOf()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
