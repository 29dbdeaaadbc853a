/*
 * Holds one word and its confidence; the word "anarchy" always scores 100, and other words score
 * through ScoreCalculator.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model2.Mappable
import java.io.Serializable
import java.math.BigDecimal

class WordScoreResult : Serializable, Mappable {
    /**
     * getOverall throws if this is read before it is set.
     */
    lateinit var word: String
    var confidence: Double = 0.0

    fun getOverall(precision: BigDecimal): BigDecimal {
        return if (word == "anarchy") {
            BigDecimal(100)
        } else {
            ScoreCalculator.calculate(confidence, precision)
        }
    }
}
