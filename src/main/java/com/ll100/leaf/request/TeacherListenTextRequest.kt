/*
 * Fetches a listening text for a teacher by token with a GET and parses it as MediaCourseware. It
 * mirrors the student version but uses the teachers path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaCourseware
import okhttp3.Request

class TeacherListenTextRequest: ParsedRequest<MediaCourseware>(), ClazzRequestable {
  fun setToken(token: String) {
    interpolations["token"] = token
  }

  fun setTeacherListenTextPath() {
    setEndpoint("/v3/teachers/listen_texts/{token}")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
