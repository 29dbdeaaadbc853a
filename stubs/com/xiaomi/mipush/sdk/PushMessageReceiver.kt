// Stand-in for Xiaomi push's PushMessageReceiver (not served; vendor SDK): the app's receiver
// (declared in the manifest for com.xiaomi.mipush.RECEIVE_MESSAGE) gets the register result that
// MiPushClient broadcasts, and any clicked-notification message broadcast the same way.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val command = intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND) as? MiPushCommandMessage
    if (command != null && command.command == MiPushClient.COMMAND_REGISTER) {
      onReceiveRegisterResult(context, command)
    }
    val message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE) as? MiPushMessage
    if (message != null) {
      onNotificationMessageClicked(context, message)
    }
  }

  open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
  }

  open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
  }
}
