/*
 * Builds a GET that lists the subjects of one grade; withGrade supplies the grade code that fills
 * the {grade} placeholder in the endpoint set by setPath.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Subject
import okhttp3.Request

class GradeSubjectsRequest : ListRequest<Subject>(), ClazzRequestable {
  fun withGrade(gradeCode: String): GradeSubjectsRequest {
    interpolations["grade"] = gradeCode
    return this
  }

  fun setPath(): GradeSubjectsRequest {
    endpoint = "/v2/students/grades/{grade}/subjects"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
