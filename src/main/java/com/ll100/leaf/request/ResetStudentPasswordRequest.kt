/*
 * Builds a PATCH request that resets one student's password within a class, parsed as a
 * PasswordUpdate. Both ids fill path placeholders. This class adds no body fields, so the body
 * holds only what buildRequestBody produces.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PasswordUpdate
import okhttp3.Request

class ResetStudentPasswordRequest : ParsedRequest<PasswordUpdate>(), ClazzRequestable {
  fun setClazz(clazz: Long): ResetStudentPasswordRequest {
    interpolations["clazz"] = clazz
    return this
  }

  fun setStudent(student: Long): ResetStudentPasswordRequest {
    interpolations["student"] = student
    return this
  }

  fun setPath(): ResetStudentPasswordRequest {
    endpoint = "/v3/teachers/clazzes/{clazz}/students/{student}/reset_password"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }

}
