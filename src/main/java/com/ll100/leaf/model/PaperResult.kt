/*
 * Holds a paper's accuracy, score, creation time and time spent. The score is stored raw and read
 * back rounded.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal
import java.util.Date

open class PaperResult: BaseModel() {
  lateinit var accuracy: BigDecimal
  var score: String? = null
    get() {
      // A null score reads as 0.0. Otherwise it is parsed as a double and rounded half-up to one
      // decimal, so 87.25 reads as 87.3. Text that is not numeric makes the getter throw.
      return BigDecimal.valueOf((field ?: "0").toDouble()).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }
  lateinit var createdAt: Date
  var spentTime: Long? = 0
}
