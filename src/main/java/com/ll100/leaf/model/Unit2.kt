/*
 * Unit record whose title is its changeable name and whose cache key embeds the id, so id 7 gives
 * "unit- 7". Type must be set before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.TitledItem

class Unit2(name: String) : BaseModel(), TitledItem {
    var name: String = name
    lateinit var type: String
    var tagList: List<String> = mutableListOf()

    override val title: String get() {
        return name
    }

    fun pageCachedKey(): String {
        return "unit- $id"
    }

    override fun headingType(): String {
        return "Unit"
    }
}
