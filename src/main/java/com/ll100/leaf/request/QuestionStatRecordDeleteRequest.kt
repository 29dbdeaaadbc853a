/*
 * Deletes one question statistic record for a class with a DELETE and returns the response body as
 * plain text.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.QuestionStatistic
import okhttp3.Request
import okhttp3.Response

class QuestionStatRecordDeleteRequest : ParsedRequest<String>(), ClazzRequestable {
  /**
   * Both path placeholders come from the same record: clazzId matches {clazz} and id matches
   * {question_stat_record_id}.
   */
  fun setStatRecord(statRecord: QuestionStatistic): QuestionStatRecordDeleteRequest {
    interpolations["clazz"] = statRecord.clazzId
    interpolations["question_stat_record_id"] = statRecord.id
    return this
  }

  fun setQuestionStatRecordPath(): QuestionStatRecordDeleteRequest {
    setEndpoint("/v3/teachers/{clazz}/question_stat_records/{question_stat_record_id}")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl).delete().build()
  }

  /**
   * The result is the body text read by readBody, not a parsed model.
   */
  override fun parseSuccess(response: Response): String {
    return this.readBody(response)
  }
}
