/*
 * Builds a GET request for the answer sheet heads of one test paper, parsed as a list of
 * SubmissionResult. setTestPaper stores the id under the key that matches the {test_paper}
 * placeholder that setPath writes.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.SubmissionResult
import okhttp3.Request

class AnswerSheetHeadListRequest: ListRequest<SubmissionResult>(), ClazzRequestable {
  fun setTestPaper(testPaper: Long) {
    this.interpolations["test_paper"] = testPaper
  }

  fun setPath() {
    this.endpoint = "/v3/students/test_papers/{test_paper}/answer_sheet_heads"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
