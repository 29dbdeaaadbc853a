/*
 * Holds one homework paper's scores, timing, submission count and timestamps for confirmation,
 * finishing and checking.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal
import java.util.Date

class HomeworkPaper : BaseModel() {
    lateinit var accuracy: BigDecimal
    var spentTime = 0L
    var score: BigDecimal? = null
    var revised: Boolean? = null
    var confirmedAt: Date? = null
    var finishedAt: Date? = null
    var checkedAt: Date? = null
    var homeworkId = 0L
    var workathonerId = 0L
    var submissionCount = 0
    var overdue = false

    /**
     * Each of these three flags depends only on whether its timestamp is non-null, not on the time
     * it holds.
     */
    val isChecked: Boolean
        get() = checkedAt != null

    val isConfirmed: Boolean
        get() = confirmedAt != null

    val isFinished: Boolean
        get() = finishedAt != null
}
