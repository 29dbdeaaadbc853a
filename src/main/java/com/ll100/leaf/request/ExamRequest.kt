/*
 * Builds a GET request for one student exam, parsed as a single ExamSet. setExam fills the {exam}
 * placeholder, and both setters return this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.ExamSet
import okhttp3.Request

class ExamRequest: ParsedRequest<ExamSet>(), ClazzRequestable {
  fun setExam(exam: Long): ExamRequest {
    interpolations["exam"] = exam
    return this
  }

  fun setPath(): ExamRequest {
    endpoint = "/v3/students/exams/{exam}"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
