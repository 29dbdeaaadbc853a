/*
 * Explanation for a question: the correct inputs, optional explanation HTML, and the explanation
 * as parsed content nodes.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class QuestionExplanation : BaseModel() {
    var questionId: Long = 0
    var correctInputs: List<QuestionInput> = mutableListOf()
    var explainContentHtml: String? = null
    var formattedExplan: List<ContentNode> = mutableListOf()
}
