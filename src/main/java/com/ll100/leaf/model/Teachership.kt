/*
 * Links a teacher to a subject and a class, carries event properties, and builds a cache key from
 * the subject id alone.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Teachership : BaseModel(), HasEventProps {
  lateinit var teacher: EmptyWrapper
  var subjectId: Long = 0
  var clazzId: Long = 0
  lateinit var subjectName: String

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  fun toCacheKey(): String {
    return "SUBJECT-$subjectId"
  }
}
