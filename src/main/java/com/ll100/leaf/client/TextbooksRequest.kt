/*
 * Builds a GET that lists the textbooks of one schoolbook, whose id fills the {schoolbook}
 * placeholder. Each vararg filter adds one repeated lookup_by[] or position[] parameter per value,
 * so a call with no values adds nothing. withTeachableOnly adds teachable set to true.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Textbook
import okhttp3.Request

class TextbooksRequest : ListRequest<Textbook>(), ClazzRequestable {
  fun withLookupBys(vararg lookupBys: String): TextbooksRequest {
    for (lookupBy in lookupBys) {
      addQuery("lookup_by[]", lookupBy)
    }

    return this
  }

  fun withPositions(vararg positions: String): TextbooksRequest {
    for (position in positions) {
      addQuery("position[]", position)
    }

    return this
  }

  fun withTeachableOnly(): TextbooksRequest {
    addBooleanQuery("teachable", true)
    return this
  }

  fun withSchoolbookId(schoolbookId: Long): TextbooksRequest {
    interpolations["schoolbook"] = schoolbookId
    return this
  }

  fun setPath(): TextbooksRequest {
    endpoint = "/v2/schoolbooks/{schoolbook}/textbooks"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
