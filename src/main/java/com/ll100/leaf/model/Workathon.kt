/*
 * Groups courseware homeworks with assigner, stage, subject, publish and deadline dates, and
 * offers helpers for homework lookup and exam detection.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.util.Date

class Workathon : BaseModel(), HasEventProps {

  companion object {
    /**
     * Maps each display stage label to its English stage code, for example 课后 to home.
     */
    val stages = hashMapOf("预习" to "prepare", "课堂" to "classroom", "课后" to "home", "考试" to "exam")
  }

  lateinit var clazz: Student
  lateinit var assignerName: String
  lateinit var publishedAt: Date
  var published: Boolean = false
  lateinit var stage: String
  lateinit var stageText: String
  lateinit var subjectName: String
  var subjectId: Long = 0
  lateinit var deadlineAt: Date

  var homeworks: MutableList<Courseware> = mutableListOf()
  var workathonersCount: Int = 0

  var remark: String? = null
  var examNo: String? = null

  /**
   * A null id matches nothing and gives false; otherwise the result is true if any homework has
   * that id.
   */
  fun hasHomework(homeworkId: Long?): Boolean {
    return homeworks.any { homeworkId != null && it.id == homeworkId }
  }

  /**
   * Treats a null or empty examNo as not an exam.
   */
  fun isExam(): Boolean = examNo?.isNotEmpty() ?: false

  override var eventProps: MutableMap<String, Any> = hashMapOf()
}
