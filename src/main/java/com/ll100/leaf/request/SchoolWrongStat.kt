/*
 * Model of one question's school-wide total, wrong count and wrong percentage, keyed by school,
 * schoolbook, courseware and question ids.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal

class SchoolWrongStat: BaseModel() {
    var schoolId: Long = 0
    var schoolbookId: Long = 0
    var coursewareId: Long = 0
    var questionId: Long = 0
    var schoolTotalCount: Long = 0
    var schoolWrongCount: Long = 0
    /**
     * This field is lateinit, so reading it before it is assigned throws.
     */
    lateinit var schoolWrongPercent: BigDecimal
}
