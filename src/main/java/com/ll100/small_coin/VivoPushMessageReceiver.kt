/*
 * Handles vivo push callbacks: a tapped notification opens the handle_message activity with its
 * content, and each received regId goes to this app's RECEIVE_TOKEN service tagged "vivo".
 */
package com.ll100.small_coin

import android.content.Context
import android.content.Intent

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver: OpenClientPushMessageReceiver() {
    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        val intent = Intent("handle_message")
        intent.addCategory("android.intent.category.DEFAULT")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("data", message.content)
        context.startActivity(intent)
    }

    /**
     * A null regId is forwarded unchanged as the token extra.
     */
    override fun onReceiveRegId(context: Context, regId: String?) {
        Intent().apply {
            action = "com.ll100.small-corn.RECEIVE_TOKEN"
            setPackage(context.packageName)
            putExtra("token", regId)
            putExtra("pusher", "vivo")
            context.startService(this)
        }
    }
}
