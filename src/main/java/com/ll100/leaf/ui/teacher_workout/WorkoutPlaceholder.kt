/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package com.ll100.leaf.ui.teacher_workout

class WorkoutPlaceholder {
}
