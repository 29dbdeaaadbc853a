/*
 * Holds a Student, its Schoolbook and a list of NameCount entries.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ClazzSummary : BaseModel() {
    lateinit var clazz: Student

    lateinit var schoolbook: Schoolbook

    lateinit var summary: List<NameCount>
}
