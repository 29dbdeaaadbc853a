/*
 * Holds the current credentials for subclasses. setToken stores the token and then calls
 * onTokenChanged, while assignToken only stores it.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Credentials2

open class TokenHolder {
  private var token: Credentials2? = null

  /**
   * With nothing stored, this returns a new empty Credentials2 on each call and never null.
   */
  fun getToken(): Credentials2 {
    return this.token ?: Credentials2()
  }

  /**
   * A null runnable is skipped.
   */
  open fun runIfPresent(runnable: Runnable?) {
    runnable?.run()
  }

  fun setToken(token: Credentials2) {
    this.token = token
    onTokenChanged(token)
  }

  protected fun assignToken(token: Credentials2?) {
    this.token = token
  }

  open fun onReset() {
    throw NullPointerException()
  }

  protected open fun onTokenChanged(token: Credentials2?) {
    throw NullPointerException()
  }
}
