/*
 * Holds a paper's name, estimated time, total score and question count.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal

class PaperSummary : BaseModel() {
    lateinit var name: String
    var estimateTime = 0
    lateinit var totalScore: BigDecimal
    var questionsCount = 0
}
