/*
 * Builds a GET request for the student's own schoolbook in one grade and subject, parsed as a
 * Schoolbook. setGrade and setSubject fill the two placeholders in the endpoint that setPath
 * writes.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Schoolbook
import okhttp3.Request

class MySchoolbookRequest : ParsedRequest<Schoolbook>(), ClazzRequestable {
  fun setGrade(grade: Long) {
    this.interpolations["grade"] = grade
  }

  fun setSubject(subject: Long) {
    this.interpolations["subject"] = subject
  }

  fun setPath() {
    this.endpoint = "/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
