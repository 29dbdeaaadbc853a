/*
 * Describes a courseware item in a workathon, with its textbook, schoolbook, scoring standard and
 * optional partition. Its kind is held only as the coursewareType string. The is-methods compare
 * that string against fixed names, and typeName maps it to a Chinese label.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Courseware : BaseModel(), HasEventProps {
  var coursewareId: Long = 0
  lateinit var coursewareName: String
  /**
   * Every is-method reads this, so calling one before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  lateinit var coursewareType: String
  lateinit var coursewareToken: String
  lateinit var coursewareStandard: ScoreType
  lateinit var textbookName: String
  var partitionName: String? = null
  var coursewareSubhead: String? = null
  var workathonId: Long = 0
  lateinit var schoolbook: Schoolbook
  var testPaperPartitionId: Long? = null
  var allowDisplayCorrect: Boolean = false

  override var eventProps: MutableMap<String, Any?> = hashMapOf()

  fun isListenText(): Boolean {
    return coursewareType == "ListenText"
  }

  fun isRepeatText(): Boolean {
    return coursewareType == "RepeatText"
  }

  fun isTestPaper(): Boolean {
    return coursewareType == "TestPaper"
  }

  fun isReference(): Boolean {
    return coursewareType == "Reference"
  }

  fun isSpeechText(): Boolean {
    return coursewareType == "SpeechText"
  }

  /**
   * The checks run in a fixed order, and a type matching none of the five falls through to the
   * last label.
   */
  fun typeName(): String {
    if (this.isTestPaper()) return "试卷练习"
    if (this.isReference()) return "文章阅读"
    if (this.isListenText()) return "课本听力"
    if (this.isSpeechText()) return "课本朗读"
    if (this.isRepeatText()) return "课本跟读"
    return "未知"
  }
}
