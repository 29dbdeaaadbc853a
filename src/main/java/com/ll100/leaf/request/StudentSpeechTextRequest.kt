/*
 * Builds a GET request for one student speech text, parsed as a SpeechText. The string token fills
 * the {token} path placeholder that setPath writes.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.SpeechText
import okhttp3.Request

class StudentSpeechTextRequest : ParsedRequest<SpeechText>(), ClazzRequestable {
  fun setToken(token: String) {
    this.interpolations["token"] = token
  }

  fun setPath() {
    this.endpoint = "/v3/students/speech_texts/{token}"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).get().build()
  }
}
