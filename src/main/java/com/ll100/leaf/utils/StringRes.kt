/*
 * Pairs a key with a value and records when the pair was created.
 */
package com.ll100.leaf.utils

import org.joda.time.DateTime
import java.util.Date

class StringRes<T>(val key: String, val value: T) {
  private val time: Date? = Date()

  fun getTime(): Date {
    return time ?: DateTime.now().minusDays(7).toDate()
  }
}
