/*
 * A text element that holds content, an optional ruby and styles, and passes itself to a node
 * visitor.
 */
package com.ll100.leaf.model

class TextNode : TextElement() {
    var content: String = ""
    var ruby: String? = null
    var style: List<String> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    // 部分标点符号不可以出现在句子开头
    override fun startWithPunctuation(): Boolean? {
        // Blank content gives null. Otherwise the result is true only if the trimmed text starts
        // with one of the six marks, so "  。abc" gives true and "a." gives false.
        val trimmedContent = content.trim()

        if (trimmedContent.isEmpty()) {
            return null
        }

        return listOf(".", ",", "!", "。", "！", "，").find {
            trimmedContent.startsWith(it)
        } != null
    }
}
