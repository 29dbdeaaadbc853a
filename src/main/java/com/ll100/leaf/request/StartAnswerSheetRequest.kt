/*
 * Sends a POST that starts an answer sheet for one homework and parses the reply as
 * HomeworkRecord. This class adds no body fields of its own.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request

class StartAnswerSheetRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

  fun setHomework(homework: Long) {
    // Fills the {homework} placeholder in the path set by useStartPath.
    interpolations["homework"] = homework
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useStartPath() {
    endpoint = "/v3/students/homeworks/{homework}/answer_sheets/start"
  }

}
