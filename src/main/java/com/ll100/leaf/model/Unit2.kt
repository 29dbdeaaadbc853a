package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.HeadingRequired

/**
 * The name is given at construction and can be changed later.
 */
class Unit2(name: String) : BaseModel(), HeadingRequired {
    var name: String = name
    lateinit var type: String
    var tagList: List<String> = mutableListOf()

    override fun getId(): Long? {
        return getBaseId()
    }

    override fun getTitle(): String {
        return name
    }

    /**
     * Uses the same spaced format as courseware keys, so id 5 gives "unit- 5".
     */
    fun pageCachedKey(): String {
        return "unit- ${getBaseId()}"
    }

    override fun headingType(): String {
        return "Unit"
    }
}
