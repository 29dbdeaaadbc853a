/*
 * Fetches, with a GET, a test paper interpretation for a teacher and parses it as a
 * QuestionDetailIndex. The paper is identified by a token string matching {token}, not by a
 * numeric id.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.QuestionDetailIndex
import okhttp3.Request

class TeacherInterpretationRequest: ParsedRequest<QuestionDetailIndex>(), ClazzRequestable {
  fun setToken(token: String) {
    interpolations["token"] = token
  }

  fun setInterpretationPath() {
    setEndpoint("/v3/teachers/test_paper_infos/{token}/interpretation")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
