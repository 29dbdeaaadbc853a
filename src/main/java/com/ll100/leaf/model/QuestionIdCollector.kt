package com.ll100.leaf.model

import com.ll100.leaf.model2.Catalog

/**
 * Index lookup relies on unique question ids.
 */
class QuestionIdCollector(): Catalog<Question>() {
    override fun initialize() {
        // index the questions by their id
        this.idIndex = this.indexSet.createIndex { it.id }
    }
}
