/*
 * Pairs a question id with its revision status.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class QuestionState : BaseModel() {

	var questionId: Long = 0
	lateinit var state: RevisionStatus

}
