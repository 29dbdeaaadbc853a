/*
 * Grade with subject id, code, name and a schooling flag defaulting true.
 */
package com.ll100.leaf.model2

class Grade: BaseModel() {
  var subjectId: Int = 0
  lateinit var code: String
  lateinit var name: String
  var schooling: Boolean = true
}
