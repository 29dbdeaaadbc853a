/*
 * Copies the unconfirmed homework count from a PagedList once, at construction, so later list
 * changes don't update it.
 */
package com.ll100.leaf.model

import org.joda.time.DateTime

class UnconfirmedSummary(pagination: PagedList, timestamp: DateTime) {

  val unconfirmedHomeworksCount: Int

  init {
    this.unconfirmedHomeworksCount = pagination.unconfirmedHomeworksCount()
  }
}
