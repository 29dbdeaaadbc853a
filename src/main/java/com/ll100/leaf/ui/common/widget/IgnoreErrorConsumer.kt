/*
 * Rx error handler that discards the throwable, for subscriptions whose failures are ignored.
 */
package com.ll100.leaf.ui.common.widget

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
  override fun accept(t: Throwable) { }
}
