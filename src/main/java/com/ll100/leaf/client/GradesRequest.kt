/*
 * Builds a plain GET that lists grades from /v2/grades, with no query parameters or placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Grade2
import okhttp3.Request

class GradesRequest : ListRequest<Grade2>(), ClazzRequestable {
  fun useGradesPath(): GradesRequest {
    endpoint = "/v2/grades"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
