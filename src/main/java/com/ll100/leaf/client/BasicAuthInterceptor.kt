/*
 * Adds a Basic Authorization header, built from the CLIENT_ID and CLIENT_SECRET config properties,
 * to SmsRequestable requests; every request, marked or not, is then handed to the next chain step.
 */
package com.ll100.leaf.client

import io.reactivex.Observable
import okhttp3.Credentials
import okhttp3.Response
import java.util.Properties

class BasicAuthInterceptor(private val config: Properties) : Interceptor {
  override fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
    if (request is SmsRequestable) {
      val username = config.getProperty("CLIENT_ID")
      val password = config.getProperty("CLIENT_SECRET")

      val authorization = Credentials.basic(username, password)
      request.setHeader("Authorization", authorization);
    }

    return chain(request)
  }
}
