/*
 * Builds a POST that asks for a forgotten-password SMS confirmation, using phone and type form
 * fields plus optional captcha headers, and parses the reply as a Token. Every setter returns this
 * for chaining.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.client.SmsRequestable
import com.ll100.leaf.model.Token
import okhttp3.Request

class ForgetPasswordSmsRequest : ParsedRequest<Token>(), SmsRequestable {

  fun setPhone(phone: String): ForgetPasswordSmsRequest {
    addField("phone", phone)
    return this
  }

  fun setCaptcha(key: String?, value: String?): ForgetPasswordSmsRequest {
    key?.let {
      // A null or empty key sends no captcha headers. When a key is given, a null value is sent as
      // an empty Captcha-Value.
      if (it.isNotEmpty()) {
        setHeader("Captcha-Key", key)
        setHeader("Captcha-Value", value ?: "")
      }
    }
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useSmsPath(): ForgetPasswordSmsRequest {
    endpoint = "/v3/sms_confirmations"
    return this
  }

  fun setForgetPasswordType(): ForgetPasswordSmsRequest {
    addField("type", "forget_password")
    return this
  }
}
