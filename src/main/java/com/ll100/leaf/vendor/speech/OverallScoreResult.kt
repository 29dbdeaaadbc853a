/*
 * Averages the per-word scores into one overall score, or zero when the list is null or empty.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model2.Mappable
import java.io.Serializable
import java.math.BigDecimal

class OverallScoreResult : Serializable, Mappable {
    var words: List<WordScoreResult>? = null

    fun getOverall(precision: BigDecimal): BigDecimal {
        // Word scores 80.00 and 91.00 sum to 171.00, and 171.00 / 2 gives 85.50.
        return words?.takeIf({ it.isNotEmpty() })?.map { it.getOverall(precision) }?.reduce { acc, decimal -> acc + decimal }?.divide(BigDecimal(words!!.size), 2, BigDecimal.ROUND_HALF_EVEN) ?: BigDecimal.ZERO
    }
}
