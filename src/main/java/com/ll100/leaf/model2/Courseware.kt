/*
 * Courseware model shared by its subtypes: the is-methods test the runtime subclass, typeName
 * turns that into a display label, eventProps packs name, code and that label into a map, and
 * toV3Courseware copies a few fields into the older Courseware2 type.
 */
package com.ll100.leaf.model2

import java.io.Serializable
import java.math.BigDecimal

open class Courseware : BaseModel(), TitledItem, Serializable {
  lateinit var code: String
  var tagList: List<String> = arrayListOf()
  var unitTextId: Long? = 0
  lateinit var token: String
  lateinit var textbookSeries: String
  var partitionName: String? = null
  var estimateTime: Int = 0
  var errorbagUnitId: Long? = null
  var errorbagQuestionsCount: Int = 0
  var badges: List<String> = arrayListOf()
  lateinit var standard: Standard
  lateinit var state: String
  lateinit var name: String
  lateinit var rowId: String
  lateinit var precision: BigDecimal
  var productCode: String? = null
  var categoryName: String? = null
  var textbookId: Long = 0

  override val title: String
    get() = name

  /**
   * True only when the badges list holds exactly the string trial.
   */
  fun isTrial(): Boolean {
    return badges.contains("trial")
  }

  /**
   * Reading name or code before they are assigned throws UninitializedPropertyAccessException,
   * since both are lateinit.
   */
  open fun eventProps(): Map<String, Any> {
    return mutableMapOf(
      Pair("课件名称", this.name),
      Pair("课件编号", this.code),
      Pair("课件类型", this.typeName())
    )
  }

  fun online(): Boolean {
    return state == "online"
  }

  fun isListenText(): Boolean {
    return (this is CoursewareContent)
  }

  fun isMemberRequired(): Boolean {
    return productCode == "member"
  }

  fun isReference(): Boolean {
    return (this is MediaBlock)
  }

  fun isRepeatText(): Boolean {
    return (this is MediaItem)
  }

  fun isSpeechText(): Boolean {
    return (this is SpeechText)
  }

  fun isTestPaper(): Boolean {
    return (this is Paper)
  }

  fun pageCachedKey(): String {
    return "courseware- $id"
  }

  fun toV3Courseware(): com.ll100.leaf.model.Courseware2 {
    val result = com.ll100.leaf.model.Courseware2()
    result.id = id
    result.name = name
    result.estimateTime = estimateTime
    // The textbook series string is stored as textbookName in the older model.
    result.textbookName = textbookSeries
    result.partitionName = partitionName
    return result
  }

  /**
   * Checks run in this order and the first match wins, so an object matching several checks gets
   * the earliest label; a plain Courseware gets the fallback.
   */
  fun typeName(): String {
    if (isTestPaper()) return "试卷练习"
    if (isReference()) return "文章阅读"
    if (isListenText()) return "课本听力"
    if (isSpeechText()) return "课本朗读"
    if (isRepeatText()) return "课本跟读"

    return "未知"
  }

  override fun headingType(): String {
    return "Courseware"
  }
}
