/*
 * Catalog of question pages indexed by entry id and by the suite id of each page's first question.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model2.Catalog
import com.ll100.leaf.model2.Indexer

class SuiteListModel : Catalog<QuestionPage>() {
    lateinit var suiteId: Indexer<Long, QuestionPage>

    override fun initialize() {
        idIndex = indexSet.createIndex { it.entryId }
        // A page whose first question has no suite id is filed under -1; an empty question list
        // makes first() throw.
        suiteId = indexSet.createIndex { it.questionList.first().suiteId ?: -1L }
    }
}
