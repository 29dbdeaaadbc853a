/*
 * Pairs a courseware with an optional paper partition and optional schoolbook and textbook ids,
 * and gives one identifier for the pair.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

// CoursewareEntry 用以代表任意可学习内容
class CoursewareEntry(val courseware: Courseware2, val partition: PaperSummary?, val schoolbookId: Long?, val textbookId: Long?): BaseModel() {

  /**
   * Uses the partition's id when a partition exists, otherwise the courseware's id; for example,
   * partition id 42 gives 42 whatever the courseware id is. Throws if the chosen id is null.
   */
  fun uniqId(): Long {
    if (partition != null) {
      return partition.id!!
    }
    return courseware.id!!
  }
}
