/*
 * Holds one answer to a single question input. It is built either empty from a QuestionInput2 or
 * by copying an AnswerInput's fields and tagging them with a revision number.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel
import java.math.BigDecimal

class AnswerRecord : BaseModel {
    var questionId: Long = 0
    var questionInputId: Long = 0

    var attachments: List<FileReference> = ArrayList()

    var answerText: String? = null
    var answerMatchRate: BigDecimal? = null

    var spentTime: Int = 0

    var localAudioUrl: String? = null

    var revision: Int = 0

    constructor(questionInput: QuestionInput2) {
        questionInputId = questionInput.id
        questionId = questionInput.questionId
    }

    /**
     * This constructor puts the input's answerAudioUrl into localAudioUrl. It sets no spentTime,
     * so that field stays 0.
     */
    constructor(answerInput: AnswerInput, revision: Int) {
        questionId = answerInput.questionId
        questionInputId = answerInput.questionInputId
        answerText = answerInput.answerText
        answerMatchRate = answerInput.answerMatchRate
        attachments = answerInput.attachments
        localAudioUrl = answerInput.answerAudioUrl
        this.revision = revision
    }
}
