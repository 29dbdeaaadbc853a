/*
 * Attaches the stored account's revision to class-scoped requests. When the server answers 406
 * with a JSON error of account_outdated, it refetches the account once and replays the request.
 * intercept wraps each response in OutdatedAccountRetry, which calls refreshAccount.
 * refreshAccount shares a single in-flight fetch among concurrent callers under lock, and
 * fetchAccount stores the result through AccountSession.updateAccount.
 */
package com.ll100.leaf.base

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.User
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.BaseRequest
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ClientRequestException
import com.ll100.leaf.client.Interceptor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import java.util.concurrent.locks.ReentrantLock

class AccountRefreshInterceptor(private val client: ApiClient, val session: AccountSession) : Interceptor {
  /**
   * Non-null only while an account fetch is in flight; refreshAccount creates it and doFinally
   * resets it through clearAccountObservable, both under lock.
   */
  private var accountObservable: Observable<User>? = null

  private val lock = ReentrantLock()

  private inner class OutdatedAccountRetry(val request: BaseRequest, val chain: (BaseRequest) -> Observable<Response>) : Function<Response, Observable<Response>> {
    override fun apply(response: Response): Observable<Response> {
      if (isAccountOutdated(response)) {
        // The extras flag is set just before the single retry, so a request that is still outdated
        // after one refresh fails with ClientRequestException instead of looping.
        if (request.extras.get("account_revision_invoked") != null) {
          return Observable.error(ClientRequestException("用户数据过期，请重试，如多次失败，请重新登陆. 错误信息: ${request.endpoint }"))
        }

        return refreshAccount().flatMap(ReloadAfterRefresh())
      } else {
        return Observable.just(response)
      }
    }

    private inner class ReloadAfterRefresh : Function<User, Observable<Response>> {
      override fun apply(account: User): Observable<Response> {
        // marks the request so a second outdated response fails instead of refreshing again
        request.extras.put("account_revision_invoked", true)
        // Rerunning intercept reads the refreshed account from accountStore, so the retried
        // request carries the new revision header.
        return this@AccountRefreshInterceptor.intercept(request, chain)
      }
    }
  }

  override fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response> {
    if (request !is ClazzRequestable) {
      return chain(request)
    }

    // Account requests pass through untouched, so the refresh fetch itself never triggers another
    // refresh.
    if (request is AccountRequest) {
      return chain(request)
    }

    val account: User? = session.accountStore.get()
    account?.revision?.let { request.setHeader("X-ACCOUNT-REVISION", it) }
    return chain(request).flatMap(OutdatedAccountRetry(request, chain))
  }

  fun clearAccountObservable() {
    try {
      lock.lock()
      accountObservable = null
    } finally {
      lock.unlock()
    }
  }

  fun isAccountOutdated(response: Response): Boolean {
    val contentType = response.header("content-type")
    // Only a 406 with a JSON content type is inspected; for example, a 406 with text/html returns
    // false without reading the body.
    if (response.code() != 406 || contentType == null  || !contentType.contains("json")) {
      return false
    }

    try {
      val gson = Gson()
      // Peeking leaves the body unread, so the response can still be passed on; an outdated one
      // is replaced by the retried request.
      val responseText = response.peekBody(Long.MAX_VALUE).string()
      val jsonObject = gson.fromJson(responseText, JsonObject::class.java)
      val errorNode = jsonObject.get("error")
      return errorNode.asString == "account_outdated"
    } catch (e: JsonParseException) {
      return false
    }
  }

  fun fetchAccount(): Observable<User> {
    // Results are delivered on the main thread, where updateAccount stores the account and
    // notifies listeners.
    return client.sendRequest(AccountRequest().apply { setAccountPath() })
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext { account -> session.updateAccount(account) }
  }

  fun refreshAccount(): Observable<User> {
    try {
      lock.lock()
      // take(1) completes after the first account. replay(1).autoConnect() starts the fetch on the
      // first subscriber and hands the same account to later ones, so two requests failing
      // together cause only one fetch.
      val accountObservable = this.accountObservable ?: fetchAccount()
        .subscribeOn(Schedulers.io())
        .take(1)
        .doFinally { clearAccountObservable() }
        .replay(1)
        .autoConnect().also {
          this@AccountRefreshInterceptor.accountObservable = it
        }

      return accountObservable!!
    } finally {
      lock.unlock()
    }
  }
}
