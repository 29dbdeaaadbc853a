/*
 * Builds a GET request for the spreads of one schoolbook through the teacher endpoint, parsed as
 * VideoMedia items. The position is a query parameter, and the schoolbook id fills the
 * {schoolbook} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.VideoMedia
import okhttp3.Request

class TeacherSchoolbookSpreadListRequest : ListRequest<VideoMedia>(), ClazzRequestable {
  fun setPosition(position: String) {
    addQuery("position", position)
  }

  fun setSchoolbook(schoolbook: Long) {
    this.interpolations["schoolbook"] = schoolbook
  }

  fun setPath() {
    this.endpoint = "/v3/teachers/schoolbooks/{schoolbook}/spreads"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
