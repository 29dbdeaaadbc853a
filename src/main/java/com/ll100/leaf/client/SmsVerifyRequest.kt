/*
 * Posts the phone and type taken from a RegistrationUser's SMS confirmation, with captcha headers
 * when given, and returns the reply body as a raw string instead of a parsed model.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.RegistrationUser
import okhttp3.Request
import okhttp3.Response

/**
 * Sends a registration's SMS code through the SMS confirmations (as ForgetPasswordSmsRequest
 * does), with the captcha when one was asked for. Written from RegistrationActivity; the reply's
 * body is handed back as it came.
 */
class SmsVerifyRequest : ParsedRequest<String>(), SmsRequestable {
  fun prepare() {
    endpoint = "/v3/sms_confirmations"
  }

  fun captcha(key: String?, value: String?) {
    // Both headers are set only when a key is given, and a null value is then sent as an empty
    // header.
    if (!key.isNullOrEmpty()) {
      setHeader("Captcha-Key", key)
      setHeader("Captcha-Value", value ?: "")
    }
  }

  fun smsConfirmation(confirmation: RegistrationUser.SmsConfirmation) {
    addField("phone", confirmation.phone)
    addField("type", confirmation.type)
  }

  override fun parseSuccess(rawResponse: Response): String = readBody(rawResponse)

  override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
}
