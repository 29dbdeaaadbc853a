/*
 * Declares an empty class with no members or behaviour.
 */
package com.ll100.leaf.ui.teacher_workout

class TeacherWorkoutPlaceholder
