// Stand-in for vivo push's OpenClientPushMessageReceiver (not served; vendor SDK): the app's
// receiver (declared in the manifest for com.vivo.pushclient.action.RECEIVE) gets the
// registration id that PushClient broadcasts, and any clicked-notification message broadcast the
// same way.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.PushClient
import com.vivo.push.model.UPSNotificationMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.hasExtra(PushClient.EXTRA_REG_ID)) {
      onReceiveRegId(context, intent.getStringExtra(PushClient.EXTRA_REG_ID))
    }
    val message = intent.getSerializableExtra(PushClient.EXTRA_NOTIFICATION) as? UPSNotificationMessage
    if (message != null) {
      onNotificationMessageClicked(context, message)
    }
  }

  open fun onReceiveRegId(context: Context, regId: String?) {
  }

  open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
  }
}
