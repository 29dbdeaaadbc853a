package com.ll100.leaf.route

import android.content.Intent
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.AppActivity

/**
 * Asks VersionBroadcastReceiver for its upgrade check each time a screen that calls this resumes:
 * a cached forced update shows again at once, other releases are checked at most once a day.
 */
class AccountUpgradeChecker(private val activity: AppActivity) {
  fun checkUpgrade() {
    val intent = Intent(VersionBroadcastReceiver.UPDATE_ACTION)
    intent.setPackage(activity.packageName)
    activity.sendBroadcast(intent)
  }
}
