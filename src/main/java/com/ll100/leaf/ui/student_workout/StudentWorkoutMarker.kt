/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.ll100.leaf.ui.student_workout

class StudentWorkoutMarker
