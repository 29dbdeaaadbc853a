/*
 * Holds one answer to a single question input, built either from an AnswerRecord or from an
 * AnswerInput; the two constructors differ in how much of the source they copy.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.FileReference
import com.ll100.leaf.model2.Mappable
import org.apache.commons.math3.fraction.BigFraction

class Answer: Mappable {
	var questionId: Long = 0L
	var questionInputId: Long = 0L
	var answerText: String? = null
	/**
	 * State has no default, so each constructor must assign it.
	 */
	var state: AnswerState
	var score: BigFraction? = null
	var collected = false
	var spentTime = 0

	var attachments: List<FileReference> = mutableListOf()

	/**
	 * Only ids, text and attachments come from the record; the state is forced to pending, and the
	 * score, collected flag and spent time keep their defaults.
	 */
	constructor(userInput: AnswerRecord) {
		questionId = userInput.questionId
		questionInputId = userInput.questionInputId
		answerText = userInput.answerText
		state = AnswerState.pending
		attachments = userInput.attachments
	}

	/**
	 * Every field is copied, so the state and score come from the input as they are.
	 */
	constructor(answerInput: AnswerInput) {
		questionId = answerInput.questionId
		questionInputId = answerInput.questionInputId
		answerText = answerInput.answerText
		state = answerInput.state
		attachments = answerInput.attachments
		score = answerInput.score
		collected = answerInput.collected
		spentTime = answerInput.spentTime
	}
}
