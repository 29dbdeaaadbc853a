/*
 * Lists student textbooks with a GET. They are filtered by a schoolbook_id query value rather than
 * by a path placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class TextbookRequest :ListRequest<Textbook>(), ClazzRequestable {
  fun setSchoolbookId(schoolbookId: Long) {
    addLongQuery("schoolbook_id", schoolbookId)
  }

  fun setTextbooksPath() {
    setEndpoint("/v3/students/textbooks")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
