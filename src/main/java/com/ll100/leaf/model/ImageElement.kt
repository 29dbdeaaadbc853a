/*
 * Image node in the text-element tree. accept() calls the visitor's image overload, and the fields
 * carry source, size and style strings; src and ratio must be set before they are read.
 */
package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName

class ImageElement : TextElement() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

    lateinit var src: String
    var width: String? = null
    var height: String? = null
    lateinit var ratio: String
    var formula: String? = null
    var style: List<String> = mutableListOf()
    /**
     * Lets Gson map the hyphenated JSON key vertical-align onto this field.
     */
    @SerializedName("vertical-align")
    var verticalAlign: String? = null

    override fun startWithPunctuation(): Boolean? {
        return false
    }
}
