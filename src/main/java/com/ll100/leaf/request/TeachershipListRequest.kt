/*
 * Builds a GET request that lists the teacherships of one class, parsed as Teachership items.
 * setClazz fills the {clazz} placeholder, and both setters return this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Teachership
import okhttp3.Request

class TeachershipListRequest : ListRequest<Teachership>(), ClazzRequestable {
  fun setClazz(clazz: Long): TeachershipListRequest {
    interpolations["clazz"] = clazz
    return this
  }

  fun setPath(): TeachershipListRequest {
    endpoint = "/v3/teachers/clazzes/{clazz}/teacherships"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
