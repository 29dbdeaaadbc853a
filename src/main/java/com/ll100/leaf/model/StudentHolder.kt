/*
 * Model wrapping a single Member as the student; the student is set after construction.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class StudentHolder : BaseModel() {
	lateinit var student: Member
}
