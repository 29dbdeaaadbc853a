/*
 * Builds a PATCH that sets a new password. The two password fields go into the request body, and
 * the token from an AccessToken fills the {token} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.AccessToken
import okhttp3.Request
import okhttp3.Response

class ResetPasswordRequest : ParsedRequest<String>(), SmsRequestable {
  fun withPassword(password: String): ResetPasswordRequest {
    addField("password", password)
    return this
  }

  fun withPasswordConfirmation(passwordConfirmation: String): ResetPasswordRequest {
    addField("password_confirmation", passwordConfirmation)
    return this
  }

  fun withToken(resetPassword: AccessToken): ResetPasswordRequest {
    // If the token is null, the !! operator throws here.
    interpolations["token"] = resetPassword.token!!
    return this
  }

  fun setPath(): ResetPasswordRequest {
    endpoint = "/v2/reset_passwords/{token}"

    return this
  }

  /**
   * The body is closed without being read, and the fixed string "OK" is returned, so success
   * carries no parsed content.
   */
  override fun parseSuccess(response: Response): String {
    response.body()?.close()
    return "OK"
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
  }
}
