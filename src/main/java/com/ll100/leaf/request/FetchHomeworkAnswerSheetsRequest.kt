/*
 * Fetches with GET the list of answer sheets for one homework as HomeworkRecord items, optionally
 * narrowed by a filter query parameter.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request

class FetchHomeworkAnswerSheetsRequest : ListRequest<HomeworkRecord>(), ClazzRequestable {

  fun setHomework(homework: Long) {
    // Fills the {homework} placeholder in the path set by useAnswerSheetsPath.
    interpolations["homework"] = homework
  }

  fun setFilter(filter: String) {
    addQuery("filter", filter)
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useAnswerSheetsPath() {
    endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets"
  }

}
