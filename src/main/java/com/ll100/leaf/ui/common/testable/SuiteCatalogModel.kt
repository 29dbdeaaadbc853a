/*
 * Catalog of suite pages indexed by entry id and by suite id; initialize must run before suiteId
 * is read.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model2.Catalog
import com.ll100.leaf.model2.Indexer

class SuiteCatalogModel : Catalog<SuitePage>() {
    lateinit var suiteId: Indexer<Long, SuitePage>

    override fun initialize() {
        idIndex = indexSet.createIndex { it.entryId }
        suiteId = indexSet.createIndex { it.suite.id }
    }
}
