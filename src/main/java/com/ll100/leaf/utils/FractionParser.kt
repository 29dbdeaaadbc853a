/*
 * Converts decimal text to an exact BigFraction by scaling its digits to an integer over a power
 * of ten; for example, "1.25" becomes 125/100, which BigFraction stores as 5/4.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import java.math.BigDecimal

object FractionParser {
    fun parse(string: String): BigFraction {
         val bigDecimal = BigDecimal(string)
         // A negative scale, as in "1E+3", uses a factor of 1, so the result is a whole number
         // over 1.
         val factor = BigDecimal.TEN.pow(maxOf(bigDecimal.scale(), 0)).toBigInteger()
         val result = bigDecimal.multiply(BigDecimal(factor))
         return BigFraction(result.toBigInteger(), factor)
     }
}
