/*
 * Declares an empty class that has no members, state or behaviour.
 */
package com.ll100.leaf.ui.teacher_cart

class TeacherCartMarkerA
