package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model2.Catalog
import com.ll100.leaf.model2.Indexer

/**
 * Lookup over Answer records keyed by their questionId.
 */
class QuestionIndexRepo : Catalog<Answer>() {
    lateinit var questionId: Indexer<Long, Answer>

    override fun initialize() {
        // One question id can map to several answers.
        questionId = indexSet.createIndex { it.questionId }
    }
}
