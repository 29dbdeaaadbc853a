/*
 * One answer input of a question: its name, keyboard and optional size, display answers that may
 * hold nulls, and a weight.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import org.apache.commons.math3.fraction.BigFraction

class QuestionInput : BaseModel() {

    var questionInputId: Long = 0
    var questionId: Long = 0
    lateinit var inputName: String
    var size: String? = null
    /**
     * A BigFraction keeps the weight exact, so 1/3 stays 1/3 instead of being rounded.
     */
    lateinit var weight: BigFraction
    lateinit var keyboard: String
    var displayAnswers: List<String?> = mutableListOf()

}
