/*
 * A QuestionSuite catalog indexed by suite id, stored as idIndex, and also by media type.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.Catalog

class MediaLoader : Catalog<QuestionSuite>() {

    override fun initialize() {
        idIndex = indexSet.createIndex(SuiteIdSelector)
        indexSet.createIndex(MediaTypeSelector)
    }

}
