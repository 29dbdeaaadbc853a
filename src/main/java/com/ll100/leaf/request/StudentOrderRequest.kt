/*
 * Lists a student's bundle orders with a GET, optionally leaving out pending ones.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.BundleOrder
import okhttp3.Request

class StudentOrderRequest : ListRequest<BundleOrder>(), ClazzRequestable {
  fun setOrdersPath(): StudentOrderRequest {
    setEndpoint("/v3/students/orders")
    return this
  }

  /**
   * Adds without_status[]=pending. Each call adds another entry, so calling it twice repeats the
   * value.
   */
  fun withoutPendingStatus(): StudentOrderRequest {
    addQuery("without_status[]", "pending")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl).get().build()
  }
}
