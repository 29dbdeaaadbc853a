/*
 * Holds a student's submission of a homework paper, with its answers, revision items, total score
 * and question counts. The helper methods derive id lists from answerInputs and revision items
 * from revisionItems. The processing flags read only processingQuestionsCount.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class HomeworkRecord : SubmissionResult(), HasEventProps {
  var homeworkPaperId: Long = 0
  var testPaperId: Long = 0
  var studentId: Long = 0
  var processingQuestionsCount = 0
  var pendingQuestionsCount = 0
  lateinit var totalScore: BigDecimal
  lateinit var createdAt: Date
  var answerInputs: MutableList<AnswerInput> = mutableListOf()
  var revisionItems: MutableList<QuestionState> = mutableListOf()

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  fun collectedQuestionIds(): List<Long> {
    // distinct lists a question once even when several of its inputs are collected, so two
    // collected inputs of question 7 give [7].
    return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
  }

  fun wrongQuestionIds(): List<Long> {
    return answerInputs.filter { it.state == AnswerState.wrong }.map { it.questionId }.distinct()
  }

  fun findPendingRevisionItems(): List<QuestionState> {
    return revisionItems.filter { it.state == RevisionStatus.pending }
  }

  val isProcessing: Boolean
    get() {
      return processingQuestionsCount > 0
    }

  val isProcessed: Boolean
    get() {
      return !isProcessing
    }
}
