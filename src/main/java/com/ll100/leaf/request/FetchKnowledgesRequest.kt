/*
 * Lists the knowledge points of one schoolbook as KnowledgePoint items. The setter and the path
 * selector return this, so they chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.KnowledgePoint
import okhttp3.Request

class FetchKnowledgesRequest : ListRequest<KnowledgePoint>(), ClazzRequestable {

  fun setSchoolbookId(schoolbookId: Long): FetchKnowledgesRequest {
    interpolations["schoolbook_id"] = schoolbookId
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    // No HTTP method is set here, so OkHttp's Request.Builder default of GET applies unless
    // buildRequestBuilder chose another.
    buildRequestBuilder(baseUrl).apply {
      return build()
    }
  }

  fun useKnowledgesPath(): FetchKnowledgesRequest {
    endpoint = "/v3/teachers/schoolbooks/{schoolbook_id}/knowledges"
    return this
  }

}
