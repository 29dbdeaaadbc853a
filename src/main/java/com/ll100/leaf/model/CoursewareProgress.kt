/*
 * Per-courseware counts of total and finished partitions, plus the latest finish time, which must
 * be set before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class CoursewareProgress: BaseModel() {
    var coursewareId: Long = 0
    var totalPartitionsCount = 0
    var finishedPartitionsCount = 0
    lateinit var latestFinishedAt: Date
}
