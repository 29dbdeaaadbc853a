/*
 * Lets a Kotlin Number stand on the left of +, -, * and / with a BigFraction. The number is turned
 * into text, parsed as an exact fraction and then combined, e.g. 3 - 1/2 gives 5/2.
 */
package com.ll100.leaf.utils

import org.apache.commons.math3.fraction.BigFraction
import org.apache.commons.math3.fraction.BigFractionFormat

operator fun Number.div(bigFraction: BigFraction): BigFraction {
    return BigFractionFormat().parse(toString()).divide(bigFraction)
}

operator fun Number.minus(bigFraction: BigFraction): BigFraction {
    return BigFractionFormat().parse(toString()).subtract(bigFraction)
}

operator fun Number.plus(bigFraction: BigFraction): BigFraction {
    return BigFractionFormat().parse(toString()).add(bigFraction)
}

operator fun Number.times(bigFraction: BigFraction): BigFraction {
    return BigFractionFormat().parse(toString()).multiply(bigFraction)
}
