/*
 * Holds one courseware record and answers simple questions about it. online() and isTrial() read
 * the state string and the badges list. The five isX() checks test which subclass the object
 * really is, so a plain Courseware2 answers false to all of them.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.TitledItem
import java.math.BigDecimal
import java.util.Date

open class Courseware2 : BaseModel(), HasEventProps, TitledItem {

    var creatorId: Long = 0
    lateinit var code: String
    lateinit var token: String
    lateinit var name: String
    var partitionName: String? = null
    var subhead: String? = null
    var grouping: String? = null
    /**
     * online() compares this exact string, so it must be assigned first; reading an unset lateinit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var state: String
    lateinit var standard: ScoreType
    lateinit var precision: BigDecimal
    var estimateTime: Int = 0
    var textbookId: Long = 0
    lateinit var textbookName: String
    var shared: Boolean = false
    var badges: List<String> = mutableListOf()
    var tagList: List<String> = mutableListOf()
    var creatorName: String? = null
    var ticketCode: String? = null
    var unitTextId: Long? = 0
    var suggestedSchoolbookId: Long? = 0
    lateinit var createdAt: Date
    override var eventProps: Map<String, Any?> = hashMapOf()

    fun online(): Boolean {
        return state == "online"
    }

    override val title: String get() {
        return name
    }

    fun pageCachedKey(): String {
        // Embeds the id after a space, so id 42 gives "courseware- 42".
        return "courseware- $id"
    }

    override fun headingType(): String {
        return "Courseware"
    }

    fun isListenText(): Boolean {
        return this is MediaCourseware
    }

    fun isSpeechText(): Boolean {
        return this is SpeechText
    }

    fun isReference(): Boolean {
        return this is MediaBlock
    }

    fun isTestPaper(): Boolean {
        return this is Paper
    }

    fun isTrial(): Boolean {
        // Needs an exact, case-sensitive "trial" entry; an empty badges list gives false.
        return badges.contains("trial")
    }

    fun isRepeatText(): Boolean {
        return this is MediaBlockWithEvents
    }
}
