/*
 * Collects the registration form fields one setter at a time and posts them; prepare sets the
 * endpoint and must come before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.User
import okhttp3.Request

/**
 * Creates the account of a registration: POST /v3/registrations with the phone, the SMS code sent
 * to it, the name and the password. Written from RegistrationActivity.
 */
class RegisterRequest : ParsedRequest<User>(), SmsRequestable {
  fun prepare() {
    endpoint = "/v3/registrations"
  }

  fun phone(phone: String) = addField("phone", phone)

  fun password(password: String) = addField("password", password)

  fun passwordConfirmation(passwordConfirmation: String) = addField("password_confirmation", passwordConfirmation)

  fun name(name: String) = addField("name", name)

  /**
   * The SMS code goes out under the field name sms_confirmation_answer, not under code.
   */
  fun code(code: String) = addField("sms_confirmation_answer", code)

  override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
}
