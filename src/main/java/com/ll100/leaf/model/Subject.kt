/*
 * Describes a subject and derives language checks and a cache key from its fields.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Subject : BaseModel() {
    var posterUrl: String? = null
    lateinit var name: String
    lateinit var code: String
    var description: String? = null
    var online: Boolean = false
    lateinit var ticketCode: String

    /**
     * Both checks compare code exactly, so the case must match.
     */
    val isChinese: Boolean
        get() = code == "chinese"

    val isEnglish: Boolean
        get() = code == "english"

    /**
     * The key depends on id alone, so id 7 gives SUBJECT-7.
     */
    fun toCacheKey(): String {
        return "SUBJECT-$id"
    }

}
