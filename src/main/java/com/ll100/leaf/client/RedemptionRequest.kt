/*
 * Builds the card-redemption POST. prepare returns the request itself so calls can be chained, and
 * serial adds the one form field before buildRequest posts the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Redemption
import okhttp3.Request

/**
 * Redeems a membership card by its serial: POST /v3/students/redemptions; the reply names the
 * product redeemed and the account with it. Sent with the account's token (it is
 * ClazzRequestable). Written from SchoolMemberChargeActivity.
 */
class RedemptionRequest : ParsedRequest<Redemption>(), ClazzRequestable {
  fun prepare(): RedemptionRequest {
    endpoint = "/v3/students/redemptions"
    return this
  }

  fun serial(serial: String) = addField("serial", serial)

  override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
}
