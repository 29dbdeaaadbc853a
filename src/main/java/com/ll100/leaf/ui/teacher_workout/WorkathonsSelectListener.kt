/*
 * Callback that receives the courseware entries the user selected.
 */
package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.CoursewareEntry

interface WorkathonsSelectListener {
    fun onSelected(selectedCoursewareEntries: ArrayList<CoursewareEntry>)
}
