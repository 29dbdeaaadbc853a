/*
 * Builds a GET request that lists a subject's schoolbooks, parsed as Schoolbook items. Grade code,
 * semester and schooling are query filters, and the subject id fills the {subject} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class SchoolbookListRequest : ListRequest<Schoolbook>(), ClazzRequestable {
  fun setGradeCode(gradeCode: String) {
    addQuery("grade_code", gradeCode)
  }

  fun setSemester(semester: String) {
    addQuery("semester", semester)
  }

  /**
   * The flag is sent under the bracketed key edition[schooling].
   */
  fun setSchooling(schooling: Boolean) {
    addBooleanQuery("edition[schooling]", schooling)
  }

  fun setSubject(subject: Long) {
    interpolations["subject"] = subject
  }

  fun setPath() {
    endpoint = "/v3/students/subjects/{subject}/schoolbooks"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }

}
