/*
 * Fetches with GET one speakable record of one speakable text and parses it as a PaperRecording.
 * Both setters are needed, because their keys fill the {speakable_text} and {speakable_record}
 * placeholders in the path set by useRecordPath.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import okhttp3.Request

class FetchSpeakableRecordRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {

  fun setSpeakableText(speakableText: Long) {
    interpolations["speakable_text"] = speakableText
  }

  fun setSpeakableRecord(speakableRecord: Long) {
    interpolations["speakable_record"] = speakableRecord
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useRecordPath() {
    endpoint = "/v3/students/speakable_texts/{speakable_text}/records/{speakable_record}"
  }

}
