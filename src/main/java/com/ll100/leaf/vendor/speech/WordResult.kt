package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model2.Mappable
import java.io.Serializable
import java.math.BigDecimal

class WordResult : Serializable, Mappable {
    lateinit var word: String
    var overall: Double = 0.0

    /**
     * Returns the raw overall score scaled by ScoreCalculator with the given precision, converted to text
     * for WordScore.score.
     */
    fun getOverall(precision: BigDecimal): String {
        return ScoreCalculator.calculate(overall, precision).toString()
    }
}
