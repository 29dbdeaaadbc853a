/*
 * Pairs one teaching with chosen enrollments and an optional Teacher; ClazzAdapter shows empty
 * studentships as the whole class.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Teacher
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model2.BaseModel

class PublishTarget(var teachershipInfo: Teaching, var studentships: List<Enrollment>, var group: Teacher?) : BaseModel() {
}
