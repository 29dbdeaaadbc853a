/*
 * A named, coded knowledge point with a parentId, holding nested child points in knowledges.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class KnowledgePoint : BaseModel() {
    lateinit var name: String
    lateinit var code: String
    var parentId: Long = 0
    var knowledges: MutableList<KnowledgePoint> = mutableListOf()
}
