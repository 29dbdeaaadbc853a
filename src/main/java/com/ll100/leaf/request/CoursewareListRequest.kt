/*
 * Builds a GET request for the teacher courseware list, parsed as Courseware2 items. Each setter
 * only appends query parameters and returns nothing, so calls do not chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Courseware2
import okhttp3.Request

class CoursewareListRequest : ListRequest<Courseware2>(), ClazzRequestable {
  fun setFilter(filter: String) {
    addQuery("filter", filter)
  }

  fun setSchoolbookId(schoolbookId: Long) {
    addLongQuery("textbook[schoolbook_id]", schoolbookId)
  }

  /**
   * A null list adds nothing. Each tag becomes its own tag_list[] entry, so [a, b] yields two
   * parameters.
   */
  fun setTagList(tagList: List<String>?) {
    tagList?.forEach {
      addQuery("tag_list[]", it)
    }
  }

  /**
   * A null id leaves textbook_id out of the query entirely.
   */
  fun setTextbookId(textbookId: Long?) {
    if (textbookId != null) {
      addLongQuery("textbook_id", textbookId)
    }
  }

  fun setLimit(limit: Int) {
    addIntQuery("limit", limit)
  }

  fun setPath() {
    endpoint = "/v3/teachers/coursewares"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
