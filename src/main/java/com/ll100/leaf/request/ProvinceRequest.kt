/*
 * Fetches the province list as CodeName items with a GET. setProvincesPath returns this, so it can
 * chain straight into buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.CodeName
import okhttp3.Request

class ProvinceRequest : ListRequest<CodeName>(), ClazzRequestable {
  fun setProvincesPath() : ProvinceRequest {
    setEndpoint("/v3/commons/provinces")
    return this
  }

  override fun buildRequest(baseUrl: String) : Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
