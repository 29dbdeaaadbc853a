package com.ll100.leaf.ui.student_workout

import com.ll100.leaf.model.HomeworkPaper

/**
 * Implementers expose their HomeworkPaper, null until it is loaded, for callers to read.
 */
interface HomeworkHolder {
    val homeworkPaper: HomeworkPaper?
}
