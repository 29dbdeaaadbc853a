/*
 * Builds a POST request that creates homework showcases, parsed as a Resource. The students go
 * into the body, and the homework id goes into the {homework} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Resource
import com.ll100.leaf.model.StudentHolder
import okhttp3.Request

class HomeworkShowcaseCreateRequest : ParsedRequest<Resource>(), ClazzRequestable {
  /**
   * Each student becomes an indexed field, so two entries give items_attributes[0][student_id] and
   * items_attributes[1][student_id].
   */
  fun setWorkathoners(workathoners: List<StudentHolder>) {
    for ((index, x) in workathoners.withIndex()) {
      this.addLongField("items_attributes[$index][student_id]", x.student.id)
    }
  }
  fun setHomework(homework: Long) {
    interpolations["homework"] = homework
  }

  fun setPath() {
    endpoint = "/v3/teachers/homeworks/{homework}/showcases"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
