/*
 * Builds a POST request that asks for an SMS confirmation, parsed as a Token. The phone and type
 * go into the body as fields, and an optional captcha goes into headers.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Token
import okhttp3.Request

class SmsConfirmationRequest : ParsedRequest<Token>(), ClazzRequestable {
  fun setPhone(phone: String): SmsConfirmationRequest {
    addField("phone", phone);
    return this
  }

  fun setType(type: String): SmsConfirmationRequest {
    addField("type", type);
    return this
  }

  /**
   * The headers are set only when the key is non-empty. A null value is then sent as an empty
   * string, and a value given without a key is dropped.
   */
  fun setCaptcha(captchaKey: String?, captchaValue: String?): SmsConfirmationRequest {
    if (!captchaKey.isNullOrEmpty()) {
      setHeader("Captcha-Key", captchaKey)
      setHeader("Captcha-Value", captchaValue ?: "")
    }
    return this
  }

  fun setPath(): SmsConfirmationRequest {
    endpoint = "/v3/sms_confirmations"
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
