package com.ll100.leaf.client

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.concurrent.Callable

class ApiClient(val client: OkHttpClient, val baseUrl: String, val userAgent: String) {
  val interceptors: MutableList<Interceptor> = mutableListOf()

  /**
   * The User-Agent header is set inside the callable, so it is applied only when the call runs,
   * after every interceptor has set its own headers.
   */
  private fun performCall(request: BaseRequest): Observable<Response> {
    return Observable.fromCallable(Callable {
      request.setHeader("User-Agent", userAgent)
      val httpRequest = request.buildRequest(baseUrl)
      client.newCall(httpRequest).execute()
    }).subscribeOn(Schedulers.io()).take(1)
  }

  /**
   * The chain is rebuilt on every call, so an interceptor added later affects only later requests.
   */
  fun <T> sendRequest(request: ParsedRequest<T>): Observable<T> {
    // Chain the interceptors so that the first one registered runs first
    val combinedInterceptor = interceptors.reversed().fold({ req: BaseRequest -> performCall(req) }) { next, i ->
      { req -> i.intercept(req, next) }
    }

    // parseResponse runs on whatever response the chain emits, including a 401 passed back when
    // no refresh was possible.
    return combinedInterceptor(request).map({ response ->
      request.parseResponse(response)
    })
  }
}
