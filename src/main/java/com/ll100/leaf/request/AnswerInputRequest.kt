/*
 * Sends a teacher's PATCH that updates one answer input's comment and score. The endpoint has
 * three placeholders, homework, answer_sheet and answer_input, and each matches the key written by
 * its setter.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.DateFormatUtils
import okhttp3.Request
import org.apache.commons.math3.fraction.BigFraction

class AnswerInputRequest : ParsedRequest<AnswerInput>(), ClazzRequestable {
  /**
   * A null comment is handed to addField unchanged.
   */
  fun addComment(comment: String?) {
    addField("comment", comment)
  }

  /**
   * The fraction is turned into text by DateFormatUtils.formatScore before it is added as a field.
   */
  fun setScore(score: BigFraction) {
    addField("score", DateFormatUtils.formatScore(score))
  }

  fun setAnswerInputId(answerInputId: Long) {
    interpolations["answer_input"] = answerInputId
  }

  fun setAnswerSheetId(answerSheetId: Long) {
    interpolations["answer_sheet"] = answerSheetId

  }

  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId

  }

  fun setAnswerInputPath() {
    setEndpoint("/v3/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}")
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder2(baseUrl)
      .patch(this.buildRequestBody())
      .build()
  }
}
