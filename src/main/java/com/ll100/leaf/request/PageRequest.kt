/*
 * Fetches a common page article by slug with a GET. setSlug writes the key matching the {slug}
 * placeholder in setPagePath, and both return this so they chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.client.SmsRequestable
import com.ll100.leaf.model.Article
import okhttp3.Request

class PageRequest : ParsedRequest<Article>(), SmsRequestable {
  fun setSlug(slug: String) : PageRequest {
    interpolations["slug"] = slug
    return this
  }

  fun setPagePath() : PageRequest {
    setEndpoint("/v3/commons/pages/{slug}")
    return this
  }

  override fun buildRequest(baseUrl: String) : Request {
    return buildRequestBuilder2(baseUrl)
      .get()
      .build()
  }
}
