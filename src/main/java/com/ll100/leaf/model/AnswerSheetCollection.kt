/*
 * Wraps a list of homework records as one model object.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class AnswerSheetCollection(val answerSheets: ArrayList<HomeworkRecord>) : BaseModel() {}
