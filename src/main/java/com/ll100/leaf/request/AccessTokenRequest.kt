/*
 * Builds a POST to the access-token endpoint from login, password or authcode form fields and
 * parses the reply as Credentials2. The chained setters return the same instance, so they can be
 * called in a row before buildRequest. Error replies are screened for rejected credentials first.
 * Everything else goes to the inherited handling.
 */
package com.ll100.leaf.request

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.client.ClientRequestException
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.client.SmsRequestable
import com.ll100.leaf.model.Credentials2
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest : ParsedRequest<Credentials2>(), SmsRequestable {

  fun setAuthcode(authcode: String): AccessTokenRequest {
    addField("authcode", authcode)
    return this
  }

  fun setPassword(password: String): AccessTokenRequest {
    addField("password", password)
    return this
  }

  fun setLogin(login: String): AccessTokenRequest {
    addField("login", login)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useAccessTokenPath(): AccessTokenRequest {
    endpoint = "/v3/access_token"
    return this
  }

  // Turns rejected credentials into a readable error before the default handling runs
  override fun parseErrorResponse(response: Response): Credentials2 {
    // A 401 always means invalid credentials, and the body is never read.
    if (response.code() == 401) {
      throw ClientRequestException("用户名或密码无效.")
    } else if (response.code() == 400) {
      // Only a 400 whose content-type mentions json is inspected. Any other 400 goes straight to
      // the default handling.
      if (response.header("content-type")?.contains("json") == true) {
        try {
          // peekBody reads a copy, so the response body stays readable for
          // super.parseErrorResponse if nothing is thrown here.
          val body = Gson().fromJson(response.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
          // A null body, a missing error member or a non-primitive error gives null and falls
          // through to the default handling.
          val error = body?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
          if (error == "invalid_grant") {
            throw ClientRequestException("用户名或密码无效.")
          }
        } catch (e: JsonParseException) {
          throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
        }
      }
    }
    super.parseErrorResponse(response)
    // the default handling is not expected to return here
    throw NullPointerException()
  }
}
