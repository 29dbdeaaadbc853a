/*
 * Row pairing a workathon with per-homework stats; homeworkStatsMapping rebuilds its map on every
 * read, and when homework ids repeat, the last stats wins.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class WorkathonRow : BaseModel() {

  var homeworkStats: MutableList<HomeworkStats> = mutableListOf()
  lateinit var rowId: String
  lateinit var workathon: Workathon

  val homeworkStatsMapping: Map<Long?, HomeworkStats>
    get() = homeworkStats.associateBy { it.homeworkId }
}
