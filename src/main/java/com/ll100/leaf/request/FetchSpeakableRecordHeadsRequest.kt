/*
 * Fetches with GET the list of speakable record heads for one speakable text, parsed as
 * PaperResult items.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.PaperResult
import okhttp3.Request

class FetchSpeakableRecordHeadsRequest : ListRequest<PaperResult>(), ClazzRequestable {

  fun setSpeakableText(speakableText: Long) {
    // Fills the {speakable_text} placeholder in the path set by useRecordHeadsPath.
    interpolations["speakable_text"] = speakableText
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      get()
      return build()
    }
  }

  fun useRecordHeadsPath() {
    endpoint = "/v3/students/speakable_texts/{speakable_text}/speakable_record_heads"
  }

}
