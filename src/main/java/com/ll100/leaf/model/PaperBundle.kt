/*
 * Holds a test paper with its interpretation, entries, suites and questions, and turns the
 * question and suite lists into new collector objects.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PaperBundle : BaseModel() {
    lateinit var testPaper: Paper
    lateinit var interpretation: QuestionDetailIndex
    var testPaperEntries: List<TestPaperEntry> = ArrayList()
    var suites: List<QuestionSuite> = ArrayList()
    var questions: List<Question> = ArrayList()

    /**
     * Adds every question to a fresh collector in list order, so an empty list yields an empty
     * collector.
     */
    fun buildQuestionRepo(): QuestionIdCollector {
        val repo = QuestionIdCollector()
        for (question in questions) {
            repo.add(question)
        }
        return repo
    }

    /**
     * Works like the question builder, but adds each suite to a new loader.
     */
    fun buildSuiteRepo(): MediaLoader {
        val repo = MediaLoader()
        for (suite in suites) {
            repo.add(suite)
        }
        return repo
    }
}
