/*
 * Holds a question's class-level wrong-answer counts and percentage. It also carries the question,
 * its details, its courseware, the school-wide statistic and its publish and update dates.
 */
package com.ll100.leaf.model

import com.ll100.leaf.request.SchoolWrongStat
import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal
import java.util.Date

class QuestionStatistic : BaseModel() {

    var clazzId: Long = 0
    var clazzWrongCount: Long = 0
    var clazzTotalCount: Long = 0
    /**
     * This field is lateinit, as are the others below. Reading any of them before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clazzWrongPercent: BigDecimal
    var coursewareId: Long = 0
    var schoolbookId: Long = 0

    lateinit var question: Question
    var suite: QuestionSuite? = null
    lateinit var questionDetails: QuestionExplanation
    lateinit var courseware: Courseware2

    lateinit var schoolQuestionStatistic: SchoolWrongStat

    lateinit var publishedOn: Date
    lateinit var createdAt: Date
    lateinit var updatedAt: Date


}
