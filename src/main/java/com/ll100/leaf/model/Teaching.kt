/*
 * Pairs a clazz, typed as Student, with a Teachership.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Teaching : BaseModel() {
  lateinit var clazz: Student
  lateinit var teachership: Teachership
}
