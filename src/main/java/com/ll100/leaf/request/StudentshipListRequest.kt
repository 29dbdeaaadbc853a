/*
 * Builds a GET request that lists the studentships of one class through the teacher endpoint,
 * parsed as Enrollment items. setClazz fills the {clazz} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Enrollment
import okhttp3.Request

class StudentshipListRequest: ListRequest<Enrollment>(), ClazzRequestable {
  fun setClazz(clazz: Long) {
    this.interpolations["clazz"] = clazz
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/clazzes/{clazz}/studentships"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
