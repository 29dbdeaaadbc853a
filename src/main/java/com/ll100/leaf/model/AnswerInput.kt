/*
 * Holds one answer to a single question input: its text, audio, score, match rate, attachments and
 * grading state. Each constructor links the answer to a question by copying the question id and
 * input id. The QuestionInput constructor can also prefill the reference answers.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction

class AnswerInput : BaseModel {
  var questionId: Long = 0
  var questionInputId: Long = 0
  var answerMatchRate: BigDecimal? = null
  var score: BigFraction? = null
  var answerAudioUrl: String? = null
  var collected: Boolean = false
  var spentTime: Int = 0
  var answerText: String? = null
  var comment: String? = null
  var state: AnswerState = AnswerState.pending
  var attachments: MutableList<FileReference> = mutableListOf()

  constructor() : super()

  constructor(questionInput: QuestionInput2) : this() {
    this.questionId = questionInput.questionId
    this.questionInputId = questionInput.id
  }

  // When requested, the reference answers are filled in and marked as correct.
  constructor(questionInput: QuestionInput, withReferenceAnswer: Boolean = false) : this() {
    this.questionId = questionInput.questionId
    this.questionInputId  = questionInput.questionInputId
    if (withReferenceAnswer) {
      if (questionInput.displayAnswers != null && !questionInput.displayAnswers.isEmpty()) {
        answerText = questionInput.displayAnswers.joinToString(separator = " ")
        // A list holding only one empty string joins to an empty text, so the state stays pending.
        if (answerText?.isNotEmpty() == true) {
          state = AnswerState.correct
        }
      }
    }
  }
}
