/*
 * Builds a GET request that lists one class's notices as Announcement items, with setters that
 * return this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Announcement
import okhttp3.Request

class ClazzNoticeListRequest : ListRequest<Announcement>(), ClazzRequestable {
  /**
   * Adds filter=available as a query parameter; leave this call out to get the list without that
   * filter.
   */
  fun filterAvailable(): ClazzNoticeListRequest {
    this.addQuery("filter", "available")
    return this
  }

  /**
   * Stores the class id under the key that matches the {clazz} placeholder setPath writes.
   */
  fun setClazz(clazz: Long): ClazzNoticeListRequest {
    interpolations["clazz"] = clazz
    return this
  }

  fun setPath(): ClazzNoticeListRequest {
    endpoint = "/v3/teachers/clazzes/{clazz}/notices"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
