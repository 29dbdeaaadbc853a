/*
 * Plain text node whose accept() calls the visitor's overload for this type and which never
 * reports leading punctuation.
 */
package com.ll100.leaf.model

class SimpleText : TextElement(){

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    override fun startWithPunctuation(): Boolean? {
        return false
    }
}
