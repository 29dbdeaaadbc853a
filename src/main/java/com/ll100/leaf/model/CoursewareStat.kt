/*
 * Holds a usage count for one courseware in one textbook; the numeric fields start at zero and the
 * name must be set before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class CoursewareStat: BaseModel() {
  var textbookId: Long = 0
  lateinit var coursewareName: String
  var coursewareId: Long = 0
  var count: Int = 0
}
