package com.ll100.leaf.ui.common.widget

import d.a.p.d_2

/**
 * Error handler that discards the error, used where a failing time stream should not disturb
 * playback.
 */
object IgnoreErrorConsumer : d_2<Throwable> {
  override fun a(t: Throwable) { }
}
