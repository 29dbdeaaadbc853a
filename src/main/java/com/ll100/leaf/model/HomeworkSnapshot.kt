/*
 * Reads the unfinished and unrevised counts from a PagedResponse once, at construction, and keeps
 * them with their sum and the given timestamp.
 */
package com.ll100.leaf.model

import org.joda.time.DateTime

class HomeworkSnapshot(pagination: PagedResponse, val filtered: Boolean, timestamp: DateTime) {
    private val unfinishedCount = pagination.unfinishedHomeworkPapersCount()
    val unrevisedCount = pagination.unrevisedHomeworkPapersCount()
    val total = unfinishedCount + unrevisedCount
    val fetchedAt = timestamp
    /**
     * Unfinished comes first. For example, 3 unfinished and 2 unrevised give [3, 2] and a total of
     * 5.
     */
    val counts: List<Int>
        get() = listOf(unfinishedCount, unrevisedCount)
}
