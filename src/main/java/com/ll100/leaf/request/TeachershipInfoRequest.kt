/*
 * Lists the current teacher's teachership infos as Teaching items with a GET. Only the path is
 * set, and no parameters are added.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Teaching
import okhttp3.Request

class TeachershipInfoRequest: ListRequest<Teaching>(), ClazzRequestable {

  fun setTeachershipInfosPath() {
    setEndpoint("/v3/teachers/my/teachership_infos")
  }
  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
