/*
 * Groups a question, its interpretation, an optional suite and the answer inputs entered for it.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class AnswerSheet : BaseModel() {
    lateinit var question: Question
    lateinit var interpretation: QuestionDetailIndex
    var questionSuite: QuestionSuite? = null

    var answerInputs: MutableList<AnswerInput> = mutableListOf()

}
