/*
 * Builds a plain GET that lists the teacher's subjects, using only the fixed endpoint with no
 * parameters or placeholders.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Subject
import okhttp3.Request

class SubjectsRequest : ListRequest<Subject>(), ClazzRequestable {
  fun setPath(): SubjectsRequest {
    endpoint = "/v2/teachers/subjects"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
