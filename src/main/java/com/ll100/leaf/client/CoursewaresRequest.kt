/*
 * Builds a GET for the coursewares of one schoolbook: withSchoolbook fills the {schoolbook}
 * placeholder in the endpoint that setPath sets, and withTextbooks adds one repeated textbook_id[]
 * query per textbook.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.Textbook
import com.ll100.leaf.model2.Textbook3
import okhttp3.Request

class CoursewaresRequest : ListRequest<Courseware>(), ClazzRequestable {
  /**
   * An empty list adds no textbook_id[] parameter.
   */
  fun withTextbooks(textbooks: MutableList<Textbook>): CoursewaresRequest {
    for (textbook in textbooks) {
      addLongQuery("textbook_id[]", textbook.id)
    }

    return this
  }

  fun withSchoolbook(schoolbook: Textbook3): CoursewaresRequest {
    interpolations["schoolbook"] = schoolbook.id
    return this
  }

  fun setPath(): CoursewaresRequest {
    endpoint = "/v2/schoolbooks/{schoolbook}/coursewares"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
