/*
 * Puts the stored access token on ClazzRequestable requests, and when a response shows the token
 * has expired, refreshes it and sends the request again. Concurrent failures share one refresh:
 * getOrStartRefresh caches a replaying Observable under a lock, and clearPendingRefresh drops it
 * once the refresh ends. A marker in the request's extras records the retry, so a second expiry
 * ends in an error instead of looping.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.Credentials2
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import java.util.concurrent.locks.ReentrantLock

class TokenRefreshInterceptor(val tokenHolder: TokenHolder, private val client: ApiClient): Interceptor {
  private val refreshLock = ReentrantLock()

  /** 当前正在执行的 refresh Observable，用于 coalescing（并发合并）多个 401 请求 */
  private var pendingRefresh: Observable<Credentials2>? = null

  override fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
    if (request !is ClazzRequestable) return chain(request)

    // The header is set only when an access token exists; without one, the request goes out
    // unauthenticated.
    val token = tokenHolder.getToken()
    token.accessToken?.let {
      request.setHeader("Authorization", token.httpAuthorizationHeader())
    }

    return chain(request).flatMap { response ->
      if (needsRefresh(response)) {
        // This marker is set just before the retry below, so each request gets at most one
        // refresh; failing again afterwards produces an error.
        if (request.extras["refresh_token_invoked"] != null) {
          return@flatMap Observable.error(ClientRequestException("用户凭证过期，请重试，如多次失败，请重新登陆. 错误信息: ${request.endpoint}"))
        }

        val refreshToken = tokenHolder.getToken().refreshToken
        // Without a refresh token there is nothing to exchange, so the expired response is passed
        // on unchanged.
        if (refreshToken.isNullOrEmpty()) {
          return@flatMap Observable.just(response)
        }

        // All waiting requests subscribe to the same refresh. Once new credentials arrive,
        // intercept runs again and reads the updated token from tokenHolder for the header.
        return@flatMap getOrStartRefresh().flatMap {
          request.extras["refresh_token_invoked"] = true
          intercept(request, chain)
        }
      } else {
        Observable.just(response)
      }
    }
  }

  /** 清空缓存的 pending refresh */
  fun clearPendingRefresh() {
    refreshLock.lock()
    try {
      pendingRefresh = null
    } finally {
      refreshLock.unlock()
    }
  }

  /**
   * A 401 always counts. A 400 counts only when the body is JSON with error "invalid_grant".
   * The body is read from a peeked copy, so the caller can still read it.
   */
  fun needsRefresh(response: Response): Boolean {
    return when (response.code()) {
      401 -> true
      400 -> {
        if (response.header("content-type")?.contains("json") == true) {
          try {
            val gson = Gson()
            val jsonObject = gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
            val error = jsonObject?.get("error")
            error?.asString == "invalid_grant"
          } catch (e: JsonParseException) {
            false
          }
        } else false
      }
      else -> false
    }
  }

  /**
   * 获取或启动 token 刷新请求。多个线程并发调用时：
   * 1. 第一个调用会创建刷新请求，并缓存返回的 Observable
   * 2. 后续的调用直接返回相同的 pendingRefresh Observable
   * 3. 刷新出错或结束后清空缓存
   */
  fun getOrStartRefresh(): Observable<Credentials2> {
    refreshLock.lock()
    try {
      val existing = pendingRefresh
      if (existing != null) {
        return existing
      }

      val tokenRefreshRequest = TokenRefreshRequest()
      tokenRefreshRequest.setTokenPath()
      tokenRefreshRequest.withRefreshToken(tokenHolder.getToken())

      // replay(1) with refCount shares the single emitted credentials among all subscribers, and
      // clearing the cache when the refresh ends lets a later expiry start a new refresh.
      val refresh: Observable<Credentials2> = client.sendRequest(tokenRefreshRequest)
        .doOnNext { credentials ->
          tokenHolder.setToken(credentials)
        }
        .doOnError { clearPendingRefresh() }
        .doFinally { clearPendingRefresh() }
        .subscribeOn(Schedulers.io()).take(1)
        .replay(1)
        .refCount()

      pendingRefresh = refresh
      return refresh
    } finally {
      refreshLock.unlock()
    }
  }
}
