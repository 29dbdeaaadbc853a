/*
 * Fetches with GET, through the teachers' path, the submitted answer sheet of one homework paper,
 * parsed as a single HomeworkRecord.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request

class FetchSubmittedAnswerSheetsRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

  fun setHomeworkPaper(homeworkPaper: Long) {
    // Fills the {homework_paper} placeholder in the path set by useSubmittedPath.
    interpolations["homework_paper"] = homeworkPaper
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useSubmittedPath() {
    endpoint = "/v3/teachers/homework_papers/{homework_paper}/answer_sheets/submitted"
  }

}
