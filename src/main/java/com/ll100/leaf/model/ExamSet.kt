/*
 * Describes an exam set: its type, heading, counters, processing state, the exam paper it wraps,
 * and mutable event properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class ExamSet : BaseModel(), HasEventProps {
  lateinit var type: ExamType
  lateinit var headingTitle: String
  var remainRecordsCount: Int = 0
  var generatedTimes: Int = 0
  lateinit var state: ProcessingState
  lateinit var exam: ExamPaper

  override var eventProps: MutableMap<String, Any> = hashMapOf()

}
