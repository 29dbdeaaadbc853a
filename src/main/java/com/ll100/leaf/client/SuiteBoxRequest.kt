/*
 * Builds a request for the teachers' suite boxes list, narrowed by suite ids. Callers chain
 * addSuiteIds and setSuiteBoxesPath, which both return this, before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Exercise
import okhttp3.Request

class SuiteBoxRequest() : ListRequest<Exercise>(), ClazzRequestable {

  /**
   * Each id becomes its own suite_id[] entry, so ids 3 and 5 give two entries. An empty list adds
   * none.
   */
  fun addSuiteIds(suiteIds: List<Long>): SuiteBoxRequest {
    for (suiteId in suiteIds) {
      addLongQuery("suite_id[]", suiteId)
    }
    return this
  }

  fun setSuiteBoxesPath(): SuiteBoxRequest {
    setEndpoint("/v2/teachers/suite_boxes")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl).build()
  }
}
