/*
 * Open text node for styled text. Subclasses override buildSpannableString(); the base version
 * returns an empty SpannableString.
 */
package com.ll100.leaf.model

import android.text.SpannableString

open class SpannableText : TextElement() {

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    open fun buildSpannableString(): SpannableString {
        return SpannableString("")
    }

    override fun startWithPunctuation(): Boolean? {
        return false
    }
}
