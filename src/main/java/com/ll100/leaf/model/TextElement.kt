/*
 * Base of the visitable text nodes; each one must say whether it starts with punctuation, and null
 * is an allowed answer.
 */
package com.ll100.leaf.model

abstract class TextElement : VisitableEntity() {
    abstract fun startWithPunctuation(): Boolean?
}
