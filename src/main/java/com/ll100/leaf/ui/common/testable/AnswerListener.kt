package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerRecord

/**
 * Callback for receiving a finished answer record.
 */
interface AnswerListener {
  fun onAnswer(answer: AnswerRecord)
}
