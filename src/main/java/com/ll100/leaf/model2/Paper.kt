/*
 * Extends Courseware with score, creation and sharing data, a question count that only this class
 * can set, and partitions and entries of any type.
 */
package com.ll100.leaf.model2

import java.util.ArrayList
import java.util.Date

class Paper: Courseware() {
    lateinit var totalScore: String
    lateinit var createdAt: Date
    var shared: Boolean = false
    var creatorName: String? = null
    var creatorId: Long = 0L
    var questionsCount: Int = 0
        private set
    var suggestedSchoolbookId: Long? = 0L
    var suggestedGradeName: String? = null
    var partitions: List<Any> = ArrayList()
    var entries: List<Any> = ArrayList()

}
