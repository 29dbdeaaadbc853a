/*
 * Builds a POST request that creates a notice for one class, parsed as the created Announcement.
 * The title, content and expiry go into the request body as fields, and the class id fills the
 * {clazz} placeholder. Every setter returns this so calls chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model2.Clazz
import okhttp3.Request
import org.joda.time.DateTime

class NoticeCreateRequest : ParsedRequest<Announcement>(), ClazzRequestable {
  fun setContent(content: String): NoticeCreateRequest {
    addField("content", content);
    return this
  }

  /**
   * The expiry is added through addDateTimeField, not as a plain string field.
   */
  fun setExpiredAt(expiredAt: DateTime): NoticeCreateRequest {
    addDateTimeField("expired_at", expiredAt);
    return this
  }

  fun setTitle(title: String): NoticeCreateRequest {
    addField("title", title);
    return this
  }

  fun setClazz(clazz: Clazz): NoticeCreateRequest {
    interpolations["clazz"] = clazz.id
    return this
  }

  fun setPath(): NoticeCreateRequest {
    endpoint = "/v3/teachers/clazzes/{clazz}/notices"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }

}
