/*
 * Builds a GET for one schoolbook and parses the result as a single Textbook3; withSchoolbookId
 * fills the {schoolbook} placeholder in the endpoint from setPath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Textbook3
import okhttp3.Request

class SchoolbookRequest : ParsedRequest<Textbook3>(), ClazzRequestable {
  fun withSchoolbookId(schoolbookId: Long): SchoolbookRequest {
    interpolations["schoolbook"] = schoolbookId
    return this
  }

  fun setPath(): SchoolbookRequest {
    endpoint = "/v2/schoolbooks/{schoolbook}"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
