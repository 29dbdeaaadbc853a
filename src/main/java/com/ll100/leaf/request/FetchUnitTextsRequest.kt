/*
 * Lists the unit texts of one schoolbook as MediaItem items. The id fills the {schoolbook}
 * placeholder in the path set by useUnitTextsPath.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.MediaItem
import okhttp3.Request

class FetchUnitTextsRequest : ListRequest<MediaItem>(), ClazzRequestable {

  fun setSchoolbook(schoolbook: Long) {
    interpolations["schoolbook"] = schoolbook
  }

  override fun buildRequest(baseUrl: String): Request {
    // No method is set, so OkHttp's builder default of GET applies.
    buildRequestBuilder(baseUrl).apply {
      return build()
    }
  }

  fun useUnitTextsPath() {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_texts"
  }

}
