/*
 * Builds a DELETE request for one stored test paper, with the paper's id filling the
 * {test_paper_id} placeholder. Both setters return this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Paper
import okhttp3.Request
import okhttp3.Response

class TestPaperDeleteRequest : ParsedRequest<String>(), ClazzRequestable {
  fun setTestPaper(testPaper: Paper): TestPaperDeleteRequest {
    interpolations["test_paper_id"] = testPaper.id
    return this
  }

  fun setPath(): TestPaperDeleteRequest {
    endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
    return this
  }

  /**
   * Returns the raw response body as text instead of parsing it into a model.
   */
  override fun parseSuccess(response: Response): String {
    return readBody(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).delete().build()
  }
}
