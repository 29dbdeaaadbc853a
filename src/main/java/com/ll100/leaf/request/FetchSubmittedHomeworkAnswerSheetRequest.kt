/*
 * Fetches with GET a student's submitted answer sheet for one homework, parsed as a single
 * HomeworkRecord.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request

class FetchSubmittedHomeworkAnswerSheetRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

  fun setHomework(homework: Long) {
    // Fills the {homework} placeholder in the path set by useSubmittedPath.
    interpolations["homework"] = homework
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useSubmittedPath() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/submitted"
  }

}
