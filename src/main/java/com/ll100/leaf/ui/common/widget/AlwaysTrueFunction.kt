package com.ll100.leaf.ui.common.widget

import d.a.p.g_2

/**
 * Predicate that accepts every item, so no value is filtered out.
 */
object AlwaysTrueFunction: g_2<Any, Boolean> {
  override fun apply(t: Any): Boolean = true
}
