/*
 * Holds counts of confirmed, checked and finished papers for one homework id; every field defaults
 * to zero.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class HomeworkStats: BaseModel() {
  var homeworkId: Long = 0
  var confirmedHomeworkPapersCount: Int = 0
  var checkedHomeworkPapersCount: Int = 0
  var finishedHomeworkPapersCount: Int = 0
}
