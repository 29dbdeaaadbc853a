/*
 * Posts a phone number to start an unconfirmed registration; the parsed reply carries the SMS
 * confirmation that SmsVerifyRequest later sends on.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RegistrationUser
import okhttp3.Request

/**
 * Starts a registration for a phone: POST /v3/unconfirmed_users; the reply names the SMS
 * confirmation to send (see SmsVerifyRequest). Written from RegistrationActivity.
 */
class SmsCodeRequest : ParsedRequest<RegistrationUser>(), SmsRequestable {
  fun prepare() {
    endpoint = "/v3/unconfirmed_users"
  }

  fun phone(phone: String) {
    addField("phone", phone)
  }

  override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
}
