/*
 * Mutable holder for a cart's questions, an optional test paper and the questions' explanations.
 * Both lists start empty and can be replaced whole.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.SuiteMediaSource
import com.ll100.leaf.model2.Question

class CartState {
    var questions: List<Question> = mutableListOf()
    var testPaper: QuestionSuite? = null
    var answers: List<QuestionExplanation> = mutableListOf()

    fun acceptStatus(source: SuiteMediaSource?) {
    }
}
