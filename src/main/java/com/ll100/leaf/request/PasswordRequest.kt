/*
 * Sends a PATCH that changes the account password using the current password, the new one and its
 * confirmation. The reply is parsed as a User, and each setter returns this so calls chain before
 * buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.User
import okhttp3.Request

class PasswordRequest : ParsedRequest<User>(), ClazzRequestable {

  /**
   * Values are added exactly as given. This class does not compare the password with its
   * confirmation.
   */
  fun setCurrentPassword(currentPassword: String): PasswordRequest {
    addField("current_password", currentPassword)
    return this
  }

  fun setPassword(password: String): PasswordRequest {
    addField("password", password)
    return this
  }

  fun setPasswordConfirmation(passwordConfirmation: String): PasswordRequest {
    addField("password_confirmation", passwordConfirmation)
    return this
  }

  fun setPasswordPath(): PasswordRequest {
    setEndpoint("/v3/account/password")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder2(baseUrl)
      .patch(this.buildRequestBody())
      .build()
  }
}
