/*
 * Describes one named answer input of a question: keyboard, optional size, a BigFraction weight,
 * and correct and evaluation answer lists.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import org.apache.commons.math3.fraction.BigFraction

class QuestionInput2 : BaseModel() {
    var questionId: Long = 0
    lateinit var inputName: String
    lateinit var keyboard: String
    var size: String? = null
    lateinit var weight: BigFraction
    var correctAnswers: List<String> = mutableListOf()
    var evaluationAnswers: List<String> = mutableListOf()

}
