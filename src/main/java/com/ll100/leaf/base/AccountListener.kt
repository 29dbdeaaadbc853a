/*
 * Callback contract for account lifecycle events, which implementations use to keep per-account
 * state in step with the session.
 */
package com.ll100.leaf.base

import com.ll100.leaf.model.User

/**
 * Told by AccountSession when an account logs in, switches or logs out.
 */
interface AccountListener {
  fun onAccountLoaded(account: User)

  fun onAccountSwitched(newAccount: User, oldAccount: User?)

  fun onRefresh()
}
