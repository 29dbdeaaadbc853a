/*
 * Fetches the schoolbook of one teachership with a GET, identified either by a raw id or by a
 * Teachership.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import okhttp3.Request

class TeachershipSchoolbookRequest: ParsedRequest<Schoolbook>(), ClazzRequestable {
  fun setTeachershipId(teachershipId: Long) {
    interpolations["teachership"] = teachershipId
  }

  /**
   * This writes the same key as setTeachershipId, so whichever of the two is called last decides
   * the id.
   */
  fun setTeachership(teachership: Teachership) {
    interpolations["teachership"] = teachership.id
  }

  fun setSchoolbookPath() {
    setEndpoint("/v3/teachers/teacherships/{teachership}/schoolbook")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
