/*
 * Holds an exam paper's questions, suites, entries and answer inputs, and builds lookup
 * repositories from them; each builder reads the current list when called, so call it after the
 * lists are filled.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ExamPaper : BaseModel() {

  lateinit var interpretation: QuestionDetailIndex
  var answerInputs: List<AnswerInput> = arrayListOf()

  var testPaperEntries: ArrayList<TestPaperEntry> = arrayListOf()
  var questions: ArrayList<Question> = arrayListOf()
  var questionSuites: ArrayList<QuestionSuite> = arrayListOf()
  fun buildQuestionRepo(): QuestionIdCollector {
    val questionRepo = QuestionIdCollector()
    for (question: Question in this.questions) {
      questionRepo.add(question)
    }
    return questionRepo
  }

  fun buildSuiteRepo(): MediaLoader {
    val suiteRepo = MediaLoader()
    for (suite: QuestionSuite in this.questionSuites) {
      suiteRepo.add(suite)
    }
    return suiteRepo
  }

  /**
   * Keeps only collected inputs and drops repeated ids in first-seen order, so collected ids 5, 7,
   * 5 give [5, 7].
   */
  fun collectedQuestionIds(): List<Long> {
    return answerInputs.filter { it.collected }.map { it.questionId }.distinct()
  }
}
