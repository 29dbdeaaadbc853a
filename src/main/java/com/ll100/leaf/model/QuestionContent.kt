/*
 * Ties a question id to its HTML content, which may be null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class QuestionContent : BaseModel() {
    var questionId: Long = 0
    var contentHtml: String? = null
}
