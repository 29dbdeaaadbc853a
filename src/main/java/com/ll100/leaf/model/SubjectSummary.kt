/*
 * Collects name counts and untyped items for a subject. The nullable semester id defaults to 0,
 * not null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class SubjectSummary : BaseModel() {

    var subjectId: Long = 0
    var semesterId: Long? = 0
    var count: Int = 0
    var summary: MutableList<NameCount> = ArrayList()

    var items: MutableList<Any> = ArrayList()

}
