// Stand-in for Huawei push's HmsMessageService (not served; vendor SDK): the app's service
// (declared in the manifest for com.huawei.push.action.MESSAGING_EVENT) gets the push token that
// HmsMessaging hands it.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.hasExtra(HmsMessaging.EXTRA_TOKEN) == true) {
      onNewToken(intent.getStringExtra(HmsMessaging.EXTRA_TOKEN))
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }

  open fun onNewToken(token: String?) {
  }
}
