/*
 * Serves as an open base that holds spent time, submit time, accuracy and score.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal
import java.util.Date

open class SubmissionResult : BaseModel() {
    /**
     * Starts at 0 rather than null, though it may be set to null.
     */
    var spentTime: Long? = 0
    var submittedAt: Date? = null
    lateinit var accuracy: BigDecimal
    lateinit var score: BigDecimal
}
