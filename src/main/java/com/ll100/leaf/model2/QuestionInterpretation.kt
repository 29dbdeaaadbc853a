/*
 * Pairs a question with its detail index and an optional row id.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.QuestionDetailIndex

class QuestionInterpretation : BaseModel() {
    lateinit var question: Question
    var rowId: String? = null
    lateinit var interpretation: QuestionDetailIndex
}
