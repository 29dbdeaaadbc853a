/*
 * Stores a homework paper id with a finished flag that stays null until set.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class HomeworkPaperProgress : BaseModel() {
  var homeworkPaperId: Long = 0L
  var finished: Boolean? = null
}
