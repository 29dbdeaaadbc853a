/*
 * Handles MiPush callbacks: a tapped notification opens the handle_message activity with the
 * message content, and a successful register result forwards the token to this app's RECEIVE_TOKEN
 * service tagged "xiaomi".
 */
package com.ll100.small_coin

import android.content.Context
import android.content.Intent

import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiPushNormalMessageReceiver: PushMessageReceiver() {

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        val intent = Intent("handle_message")
        intent.addCategory("android.intent.category.DEFAULT")
        // NEW_TASK is needed because the activity is started from a receiver context, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("data", message.content)
        context.startActivity(intent)
    }
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val command: String = message.command
        val arguments = message.commandArguments
        // The token is the first command argument, or null when there are none.
        val token: String? = when (arguments.size) {
            0 -> null
            else -> arguments[0]
        }
        // Results of any other command are ignored.
        if ("register" != command) {
            return
        }
        // Only resultCode 0 sends the token on; other codes are dropped silently.
        if (message.resultCode == 0L) {
            Intent().apply {
                action = "com.ll100.small-corn.RECEIVE_TOKEN"
                setPackage(context.packageName)
                putExtra("token", token)
                putExtra("pusher", "xiaomi")
                context.startService(this)
            }
        }
    }
}
