/*
 * Records which member joined as a student and when.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class Enrollment : BaseModel() {
    lateinit var joinedAt: Date
    lateinit var student: Member
}
