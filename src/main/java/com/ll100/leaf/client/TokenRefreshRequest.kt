/*
 * Builds the POST to /oauth/token that trades a refresh token for new credentials.
 * withRefreshToken writes grant_type, the current access token and the refresh token into the
 * body, and it returns nothing, so it cannot be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Credentials2
import okhttp3.Request

class TokenRefreshRequest : ParsedRequest<Credentials2>(), SmsRequestable {
  fun withRefreshToken(token: Credentials2) {
    addField("grant_type", "refresh_token")
    addField("token", token.accessToken)
    addField("refresh_token", token.refreshToken)
  }

  fun setTokenPath(): TokenRefreshRequest {
    endpoint = "/oauth/token"

    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
  }
}
