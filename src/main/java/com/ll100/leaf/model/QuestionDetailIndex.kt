/*
 * Indexes question explanations and suite media sources by id for lookup. questionDetails and
 * suiteDetails are the inputs, and build() copies them into the keyed maps. The find methods read
 * only questionDetailMapping or suiteDetailMapping, so build must run after the lists are set or
 * those lookups find nothing.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class QuestionDetailIndex : BaseModel() {

    var correctInputs: MutableMap<Long, List<QuestionInput>> = mutableMapOf()
    var questionExplains: MutableMap<Long, QuestionContent> = mutableMapOf()
    var questionDetailMapping: MutableMap<Long, QuestionExplanation> = mutableMapOf()
    var suiteDetailMapping: MutableMap<Long, SuiteMediaSource> = mutableMapOf()
    var questionDetails: List<QuestionExplanation> = mutableListOf()
    var suiteDetails: List<SuiteMediaSource> = mutableListOf()

    /**
     * Works on the list directly, not the maps, and keeps its order and any duplicate ids.
     */
    fun detailsById(questions: List<Question>): List<QuestionExplanation> {
        return questionDetails.filter {
            questions.map{ it.id }.contains(it.questionId)
        }
    }

    /**
     * A repeated id overwrites the earlier entry; rerunning adds or replaces keys but never
     * removes them.
     */
    fun build() {
        questionDetails.forEach {
            correctInputs[it.questionId] = it.correctInputs
            questionExplains[it.questionId] = QuestionContent().also { qc ->
                qc.contentHtml = it.explainContentHtml
                qc.questionId = it.questionId
            }
            questionDetailMapping[it.questionId] = it
        }
        suiteDetails.forEach {
            suiteDetailMapping[it.suiteId] = it
        }
    }

    fun findCorrectInputs(question: Question): List<QuestionInput> {
        return findCorrectInputs(listOf(question)) ?: mutableListOf()
    }

    fun findQuestionExplain(question: Question): String {
        return findQuestionExplain(listOf(question))
    }

    fun findQuestionExplainNode(questions: List<Question>): MutableList<ContentNode> {
        val nodes = mutableListOf<ContentNode>()
        for (question in questions) {
            val detail = questionDetailMapping.get(question.id)
            val explanNodes = detail?.formattedExplan ?: mutableListOf()
            nodes.addAll(explanNodes)
        }
        return nodes
    }

    /**
     * Unknown ids add nothing, and inputs are appended in question order.
     */
    fun findCorrectInputs(questions: List<Question>): MutableList<QuestionInput> {
        val inputs = mutableListOf<QuestionInput>()
        for (question in questions) {
            val detail = questionDetailMapping.get(question.id)
            val correctInputs = detail?.correctInputs ?: mutableListOf()
            inputs.addAll(correctInputs)
        }
        return inputs
    }

    /**
     * Joins HTML in question order with no separator, and unknown ids add nothing: details "A" and
     * "B" around an unknown id give "AB".
     */
    fun findQuestionExplain(questions: List<Question>): String {
        val explanations = questions.map {
            val detail = questionDetailMapping[it.id]
            detail?.explainContentHtml ?: ""
        }
        return explanations.fold("") { s1, s2 ->
            "$s1$s2"
        }
    }

    fun findSuiteDetail(suite: QuestionSuite): SuiteMediaSource? {
        return suiteDetailMapping[suite.id]
    }

    fun findSuiteDetail(suiteId: Long): SuiteMediaSource? {
        return suiteDetailMapping[suiteId]
    }
}
