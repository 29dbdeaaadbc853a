/*
 * A teacher's id and name, with a list of enrollments that starts empty.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Teacher : BaseModel() {

	var teacherId: Long = 0
	lateinit var name: String
	var studentships: List<Enrollment> = ArrayList()

}
