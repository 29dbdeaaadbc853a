/*
 * Posts to the student introductions endpoint, optionally with a ticket code, and parses the reply
 * as a ProductTicket.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.ProductTicket
import okhttp3.Request

class IntroductionRequest: ParsedRequest<ProductTicket>(), ClazzRequestable {
  /**
   * A null code adds no field, so the POST body carries nothing from it.
   */
  fun setTicketCode(ticketCode: String?) {
    ticketCode?.let {
      addField("ticket_code", it)
    }
  }

  fun setIntroductionsPath() {
    setEndpoint("/v3/students/introductions")
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder2(baseUrl)
      .post(this.buildRequestBody())
      .build()
  }

}
