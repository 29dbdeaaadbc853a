/*
 * Holds a raw string value, optional HTML and a parsed TextElement list.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class FormattedText : BaseModel() {
    lateinit var value: String
    var contentHtml: String? = null
    var formattedContent: List<TextElement> = mutableListOf()
}
