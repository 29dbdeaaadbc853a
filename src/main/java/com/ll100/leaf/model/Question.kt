/*
 * Holds one question: its type and category, formatted content, answer inputs, options, solution,
 * scoring rule and the media and timing settings around it. The type drives two derived values, a
 * display label and whether answers are recorded as audio. The list of inputs drives per-input
 * scoring, where each input's weight is set against the sum of all weights.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.model2.ScoreKind
import com.ll100.leaf.utils.plus
import com.ll100.leaf.utils.div
import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction

class Question: BaseModel() {
  lateinit var type: QuestionType
  lateinit var category: QuestionCategory
  var maxAttachmentsCount: Int = 0

  var formattedContent: List<ContentNode> = mutableListOf()
  var inputs: List<QuestionInput2> = mutableListOf()
  var options: List<FormattedText> = mutableListOf()

  var contentAccessibility: String? = null
  var formattedSolution: List<ContentNode>? = null
  var manualCheck: Boolean = false
  var scoreRule: ScoreKind? = null
  var hideNo: Boolean = false
  var beginMediaUrl: String? = null
  var beginMediaDuration: BigDecimal? = null
  var finishMediaUrl: String? = null
  var finishMediaDuration: BigDecimal? = null
  var waitingTime: BigDecimal? = null
  var answerTimeout: Int? = null
  var suiteId: Long? = null
  var suitePosition: String? = null

  fun answerIsAudio(): Boolean {
    // Only dialog, speech and repeat count as audio answers.
    return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat).contains(type)
  }

  val typeText: String
    get() {
      // Types that are not listed here, such as repeat, get the fallback label.
      return when (type) {
        QuestionType.input -> "填空题"
        QuestionType.select -> "选择题"
        QuestionType.boolean -> "是非题"
        QuestionType.char -> "填字题"
        QuestionType.textarea -> "文本题"
        QuestionType.dialog -> "对话题"
        QuestionType.speech -> "朗读题"
        else -> "未知"
      }
    }

  /**
   * Converts a score for one input into a question-level score. The score is multiplied by that
   * input's weight, then divided by the sum of all input weights.
   */
  fun inputScore(inputId: Long, score: BigFraction): BigFraction {
    // Weights are added up from zero across every input before the chosen input is looked up, so
    // the divisor covers all inputs.
    var totalScore = BigFraction.ZERO
    for (input in inputs) {
      totalScore += input.weight
    }

    // Throws if no input has this id.
    val input = inputs.find { it.id == inputId }!!
    val outerScore = score.multiply(input.weight)
    // Example: with weights 1, 1 and 2, a score of 1 on the weight-2 input gives 2 divided by 4,
    // which is 1/2.
    return (outerScore / totalScore)
  }
}
