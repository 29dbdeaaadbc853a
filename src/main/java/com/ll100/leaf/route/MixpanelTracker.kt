/*
 * Logs named events with the device id from init and the current account id, which the account
 * callbacks keep up to date and onRefresh clears. trackEvent and trackWithProps forward to track
 * unchanged.
 */
package com.ll100.leaf.route

import android.content.Context
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.User
import timber.log.Timber

/**
 * Records the app's usage events for the signed-in account. No analytics service can be had
 * here, so the events go to the log.
 */
class MixpanelTracker : AccountListener {
  private var distinctId: String? = null
  private var userId: Long? = null

  fun init(context: Context, distinctId: String) {
    this.distinctId = distinctId
  }

  fun reset() {
  }

  fun track(event: String, vararg subjects: Any?) {
    // Subjects are joined with commas, and a null device id or user id is logged as null.
    Timber.i("track %s (device %s, user %s): %s", event, distinctId, userId, subjects.joinToString())
  }

  fun trackEvent(event: String, vararg subjects: Any?) {
    track(event, *subjects)
  }

  fun trackWithProps(event: String, vararg subjects: Any?) {
    track(event, *subjects)
  }

  override fun onAccountLoaded(account: User) {
    userId = account.id
  }

  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
    userId = newAccount.id
  }

  override fun onRefresh() {
    userId = null
  }
}
