/*
 * Builds a GET request for the common list of semesters, parsed as Campaign items. It takes no
 * parameters beyond the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Campaign
import okhttp3.Request

class SemesterListRequest : ListRequest<Campaign>(), ClazzRequestable {
  fun setPath() {
    endpoint = "/v3/commons/semesters"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
