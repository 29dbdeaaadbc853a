/*
 * Turns an engine confidence into a score: confidence is capped at precision × 100, divided by
 * precision, zeroed at 40 or below, and rounded up to two places.
 */
package com.ll100.leaf.vendor.speech

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class ScoreCalculator {
    companion object {
        fun calculate(confidence: Double, precision: BigDecimal): BigDecimal {
            // Precision 0.8 and confidence 90 give min(80, 90) = 80 and 80 / 0.8 = 100.00;
            // confidence 30 gives 37.5, which becomes 0.00.
            val pass = precision.multiply(BigDecimal(100)).min(BigDecimal(confidence))
            // scores of 40 or less count as zero
            return (pass.divide(precision, MathContext.DECIMAL128)
                    .takeIf {
                        it > BigDecimal(40)
                    } ?: BigDecimal(0))
                    .setScale(2, RoundingMode.UP)
        }
    }
}
