/*
 * Models a question with its answer inputs, options and media timing, and derives values from
 * them. It reports whether the answer is given as audio, gives a display label for its type, and
 * works out one input's weighted share of a score. It can also be copied into the model package's
 * Question.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.model.QuestionInput2
import java.math.BigDecimal
import org.apache.commons.math3.fraction.BigFraction

class Question : BaseModel() {

    lateinit var type: QuestionType
    var answerTimeout: Int? = null
    var beginMediaDuration: BigDecimal? = null
    var mediaDuration: Float? = null
    lateinit var category: QuestionCategory
    lateinit var subject: Subject
    var collectable: Boolean = false
    var formattedContent : List<ContentNode> = arrayListOf()
    var contentHtml: String? = null
    var suiteId: Long? = null
    var suitePosition: String? = null
    var contentAccessibility: String? = null
    var hideNo: Boolean = false
    var scoreRule: ScoreKind? = null
    var maxAttachmentsCount: Int = 0
    var beginMediaUrl: String? = null
    var finishMediaDuration: BigDecimal? = null
    var finishMediaUrl: String? = null
    var waitingTime: BigDecimal? = null
    var manualCheck: Boolean = false
    var formattedSolution: List<ContentNode>? = null
    var options: List<FormattedText> = ArrayList()
    var inputs: List<QuestionInput2> = ArrayList()

    /**
     * True only for the dialog, speech and repeat types, and false for every other type.
     */
    fun answerIsAudio(): Boolean {
        return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat).contains(type)
    }

    /**
     * Maps each listed type to a fixed label. Any other type, repeat included, gets the fallback
     * label.
     */
    fun getTypeText(): String {

        return when (this.type) {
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
     * Scales a score by this input's share of the total weight of all inputs. With weights 1, 1
     * and 2, and the last input scored 1, the result is 1 × 2 / 4 = 1/2. An id that is not among
     * the inputs fails at the !! assertion. A total weight of zero makes the division throw.
     */
    fun inputScore(inputId: Long, score: BigFraction): BigFraction {
        val max = inputs.fold(BigFraction.ZERO) { acc, item -> acc.add(item.weight) }

        val input = inputs.find { it.id == inputId }!!
        val weight = score.multiply(input.weight)
        return weight.divide(max)
    }

    /**
     * Copies fields into the model package's Question and converts the category to its counterpart
     * through its own toV3. The lists are assigned by reference. Subject, mediaDuration,
     * collectable and contentHtml are not carried over.
     */
    fun toV3(): com.ll100.leaf.model.Question {
        val o = com.ll100.leaf.model.Question()
        o.id = this.id
        o.type = this.type
        o.answerTimeout = this.answerTimeout
        o.beginMediaDuration = this.beginMediaDuration
        o.category = this.category.toV3()
        o.formattedContent = this.formattedContent
        o.suiteId = this.suiteId
        o.suitePosition = this.suitePosition
        o.contentAccessibility = this.contentAccessibility
        o.hideNo = this.hideNo
        o.scoreRule = this.scoreRule
        o.maxAttachmentsCount = this.maxAttachmentsCount
        o.beginMediaUrl = this.beginMediaUrl
        o.finishMediaDuration = this.finishMediaDuration
        o.finishMediaUrl = this.finishMediaUrl
        o.waitingTime = this.waitingTime
        o.manualCheck = this.manualCheck
        o.formattedSolution = this.formattedSolution
        o.inputs = this.inputs
        o.options = this.options
        return o
    }
}
