/*
 * Named unit whose title is its name, with tags, counts and a page cache key.
 */
package com.ll100.leaf.model2

class Unit2(var name: String) : BaseModel(), TitledItem {
    var unitTextsCount: Int? = null

    var errorbagQuestionsCount: Int = 0
    var tagList: List<String> = arrayListOf()

    /**
     * Id 3 gives "unit- 3", with the space included.
     */
    fun pageCachedKey(): String {
        return "unit- $id"
    }

    override fun headingType(): String {
        return "Unit"
    }

    override val title: String
        get() = name
}
