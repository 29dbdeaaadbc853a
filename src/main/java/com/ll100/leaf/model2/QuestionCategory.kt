/*
 * Question category whose title is its name, with a page cache key and a conversion to the model
 * package's category.
 */
package com.ll100.leaf.model2

class QuestionCategory : BaseModel(), TitledItem {
    lateinit var group: String
    lateinit var name: String
    var errorbagQuestionsCount: Int = 0

    override val title: String
        get() = name

    /**
     * Id 7 gives "question-category- 7", with the space included.
     */
    fun pageCachedKey(): String {
        return "question-category- $id"
    }

    /**
     * Writes group into groupName, and the id is not copied.
     */
    fun toV3(): com.ll100.leaf.model.QuestionCategory {
        val o = com.ll100.leaf.model.QuestionCategory()
        o.name = this.name
        o.groupName = this.group
        o.errorbagQuestionsCount = this.errorbagQuestionsCount
        return o
    }

    override fun headingType(): String {
        return "QuestionCategory"
    }
}
