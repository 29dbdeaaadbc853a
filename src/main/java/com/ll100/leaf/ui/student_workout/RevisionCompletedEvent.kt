/*
 * A type with no fields, so its instances carry nothing but their type.
 */
package com.ll100.leaf.ui.student_workout

class RevisionCompletedEvent
