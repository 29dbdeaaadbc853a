/*
 * Ends the countdown at the first tick value greater than 60.
 */
package com.ll100.leaf.ui.common.account

import io.reactivex.functions.Predicate

internal object CountdownTimeoutPredicate: Predicate<Long> {
    override fun test(second: Long) = (second > 60)
}
