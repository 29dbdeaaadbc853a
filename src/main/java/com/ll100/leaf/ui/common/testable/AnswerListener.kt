/*
 * Contract for a component that receives each AnswerRecord, keeps current answer inputs keyed by
 * Long id, and turns a question list into inputs or answers.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetailIndex

interface AnswerListener {
  fun onAnswer(answer: AnswerRecord)

  var answers: MutableMap<Long, AnswerInput>
  var sheetRepo: QuestionDetailIndex?
  var language: String
  fun collectAnswerInputs(questions: List<Question>): List<AnswerInput>
  fun collectAnswers(questions: List<Question>): List<Answer>
}
