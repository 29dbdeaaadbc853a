/*
 * Holds access and refresh tokens plus an upgrade flag, and formats the access token as a bearer
 * authorization header value.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Credentials2: BaseModel() {
  var accessToken: String? = null
  var refreshToken: String? = null
  var requireUpgrade: Boolean = false

  /**
   * The token goes into a string template, so a null accessToken appears as the text null.
   */
  fun httpAuthorizationHeader(): String {
    return "Bearer ${accessToken}"
  }
}
