/*
 * Describes a textbook with counts, cover, tags and coursewares; the constructor argument becomes
 * the inherited id.
 */
package com.ll100.leaf.model2

class Textbook(textbookId: Long) : BaseModel() {
    init {
        id = textbookId
    }

    var coursewaresCount: Int = 0
    lateinit var coverUrl: String
    lateinit var description: String
    var errorbagQuestionsCount: Int = 0
    var grouping: String? = null
    var tagList: MutableList<String> = ArrayList()
    lateinit var lookupBy: String
    lateinit var name: String

    var coursewares: List<Courseware> = ArrayList()

    /**
     * True only when tagList holds the exact uppercase tag RECOMMEND.
     */
    fun isRecommend(): Boolean {
        return tagList.contains("RECOMMEND")
    }
}
