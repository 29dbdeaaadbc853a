/*
 * Rx mapping function that replaces any emitted value with true.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Function

object AlwaysTrueFunction: Function<Any, Boolean> {
  override fun apply(t: Any): Boolean = true
}
