/*
 * Wraps a single homework record, which may be null, as one model object.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class AnswerSheetItem(val answerSheet: HomeworkRecord?) : BaseModel() {}
