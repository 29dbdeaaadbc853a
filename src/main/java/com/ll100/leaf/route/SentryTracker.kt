/*
 * Plants one debug Timber tree that puts the current usercode in front of each message; the
 * account callbacks set or clear that code.
 */
package com.ll100.leaf.route

import android.content.Context
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.User
import timber.log.Timber

/**
 * Error reporting: errors are logged through Timber, tagged with the signed-in account. No
 * reporting service can be had here.
 */
class SentryTracker : AccountListener {
  private var usercode: String? = null

  fun init(context: Context) {
    // The tree is planted only when no tree exists yet, so repeated init calls do not log each
    // line twice.
    if (Timber.treeCount() == 0) {
      Timber.plant(object : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
          // Example: with usercode abc, the message x is logged as [abc] x.
          super.log(priority, tag, if (usercode == null) message else "[$usercode] $message", t)
        }
      })
    }
  }

  override fun onAccountLoaded(account: User) {
    usercode = account.usercode
  }

  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
    usercode = newAccount.usercode
  }

  override fun onRefresh() {
    usercode = null
  }
}
