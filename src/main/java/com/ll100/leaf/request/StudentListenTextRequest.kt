/*
 * Fetches a listening text for a student by token with a GET and parses it as MediaCourseware.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaCourseware
import okhttp3.Request

class StudentListenTextRequest: ParsedRequest<MediaCourseware>(), ClazzRequestable {
  /**
   * The token string matches the {token} placeholder in the path.
   */
  fun setToken(token: String) {
    interpolations["token"] = token
  }

  fun setListenTextPath() {
    setEndpoint("/v3/students/listen_texts/{token}")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
