/*
 * Links a Teacher and a Subject to a clazz by id.
 */
package com.ll100.leaf.model2

class Teachership: BaseModel() {
    var clazzId: Long = 0L
    lateinit var subject: Subject
    lateinit var teacher: Teacher
}
