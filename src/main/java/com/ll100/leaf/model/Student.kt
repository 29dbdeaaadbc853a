/*
 * Holds a student's name, grade code and studentship count, along with a mutable map of event
 * properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Student: BaseModel(), HasEventProps {
  lateinit var fullname: String
  lateinit var gradeCode: String
  var studentshipsCount: Int = 0

  /**
   * Starts as an empty map that callers can fill.
   */
  override var eventProps: MutableMap<String, Any?> = hashMapOf<String, Any?>()
}
