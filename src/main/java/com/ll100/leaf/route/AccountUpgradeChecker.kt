/*
 * Broadcasts the update action, limited to this app's package, but only when the current user is
 * flagged for a forced upgrade; otherwise it does nothing.
 */
package com.ll100.leaf.route

import android.content.Intent
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.AppActivity

/**
 * While a forced update is pending, each screen that calls this on resume asks
 * VersionBroadcastReceiver again, which shows the cached forced update.
 */
class AccountUpgradeChecker(private val activity: AppActivity) {
  fun checkUpgrade() {
    if (!activity.currentUser.mustUpgrade) return
    val intent = Intent(VersionBroadcastReceiver.UPDATE_ACTION)
    intent.setPackage(activity.packageName)
    activity.sendBroadcast(intent)
  }
}
