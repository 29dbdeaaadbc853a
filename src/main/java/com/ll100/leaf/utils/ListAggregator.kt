/*
 * Folds lists with RxJava functional interfaces: fold threads an accumulator through each element
 * in order, and averageOf and sumOfInts are built on it.
 */
package com.ll100.leaf.utils

import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

object ListAggregator {
    /**
     * Returns 0.0 for an empty list instead of dividing by zero; values 2 and 4 give 6 / 2 = 3.0.
     */
    fun <T : Any> averageOf(list: List<T>, action: Function<T, Double>) : Double {
        if (list.isEmpty()) {
            return 0.0
        }
        val accumulator = fold(list, 0.0, BiFunction<T, Double, Double> {
            result, acc -> action.apply(result) + acc })
        return accumulator / list.size
    }

    /**
     * A null list returns initial unchanged.
     */
    fun <T : Any, R : Any> fold(list: List<T>?, initial: R, action: BiFunction<T, R, R>): R {
        var acc = initial
        list?.forEach { result ->
            acc = action.apply(result, acc)
        }
        return acc
    }

    fun <T : Any> sumOfInts(list: List<T>?, action: Function<T, Int>) : Int {
        val accumulator = fold(list, 0, BiFunction<T, Int, Int> {
            result, acc -> action.apply(result) + acc
        })
        return accumulator
    }
}
