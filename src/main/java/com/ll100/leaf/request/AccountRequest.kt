/*
 * Fetches the signed-in account as a User with a GET, once setAccountPath has set the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.User
import okhttp3.Request

class AccountRequest: ParsedRequest<User>(), ClazzRequestable {
  /**
   * Returns Unit, so unlike some setters here it cannot be chained.
   */
  fun setAccountPath() {
    setEndpoint("/v3/account")
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
