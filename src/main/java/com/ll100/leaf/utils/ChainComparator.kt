/*
 * Compares with each comparator in turn and returns the first nonzero result; if all of them tie,
 * or none were given, it returns 0.
 */
package com.ll100.leaf.utils

import java.util.Comparator

class ChainComparator<T>(vararg comparators: Comparator<T>) : Comparator<T> {
  private val comparators = comparators

  override fun compare(o1: T, o2: T): Int {
    comparators.forEach { comparator ->
      val result = comparator.compare(o1, o2)
      if (result != 0) {
        return result
      }
    }
    return 0
  }
}
