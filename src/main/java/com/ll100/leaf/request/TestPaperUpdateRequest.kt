/*
 * Builds a PATCH request that updates one stored test paper, parsed as the returned Paper. The
 * paper id fills the {test_paper_id} placeholder, and the setters return this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Paper
import okhttp3.Request

class TestPaperUpdateRequest : ParsedRequest<Paper>(), ClazzRequestable {
  /**
   * The shared flag is added through addBooleanQuery under the key test_paper[shared], so it goes
   * out as a query parameter.
   */
  fun setShared(shared: Boolean): TestPaperUpdateRequest {
    addBooleanQuery("test_paper[shared]", shared)
    return this
  }

  fun setTestPaper(testPaper: Paper): TestPaperUpdateRequest {
    interpolations["test_paper_id"] = testPaper.id
    return this
  }

  fun setPath(): TestPaperUpdateRequest {
    endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }
}
