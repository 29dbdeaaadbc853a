/*
 * Exercise pairing a question suite and its interpretation index with its question list.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionSuite

class Exercise: BaseModel() {
  lateinit var suite: QuestionSuite
  lateinit var interpretation: QuestionDetailIndex
  var questions: List<Question> = arrayListOf()
}
