/*
 * Holds a named question category within a group, with an error-bag count, and exposes the name as
 * its title and a cache key built from its id.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.TitledItem

class QuestionCategory: BaseModel(), TitledItem {
  lateinit var name: String
  lateinit var group: String
  lateinit var groupName: String
  var errorbagQuestionsCount: Int = 0

  fun pageCachedKey(): String {
    // The key keeps a space after the dash, so id 5 gives "question-category- 5".
    return "question-category- ${id}"
  }

  override fun headingType(): String {
    return "QuestionCategory"
  }

  override val title: String get() {
    // The name must be assigned before title is read, or the lateinit access throws.
    return name
  }

}
