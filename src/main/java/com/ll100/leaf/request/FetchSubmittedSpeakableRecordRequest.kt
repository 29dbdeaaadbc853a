/*
 * Fetches with GET the submitted record of one speakable text and wraps it in SpeakableContent.
 * This makes the case where nothing has been submitted a normal result instead of an error.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.SpeakableContent
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class FetchSubmittedSpeakableRecordRequest : ParsedRequest<SpeakableContent>(), ClazzRequestable {

  fun setSpeakableText(speakableText: Long) {
    interpolations["speakable_text"] = speakableText
  }

  override fun parseResponse(response: Response): SpeakableContent {
    // A 404 means no record was submitted, so it returns SpeakableContent(null) and skips the
    // error handling.
    if (response.code() == 404) {
      return SpeakableContent(null)
    } else if (response.isSuccessful) {
      // Any other success parses the body directly into PaperRecording.
      val speakableRecord = GsonHelper.fromJson(readBody(response), PaperRecording::class.java)
      return SpeakableContent(speakableRecord)
    }

    // Failing codes other than 404 go to the inherited parsing.
    return super.parseResponse(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useSubmittedPath() {
    endpoint = "/v3/students/speakable_texts/{speakable_text}/records/submitted"
  }

}
