/*
 * Forwards each new HMS token as a RECEIVE_TOKEN intent to a service in this app's own package,
 * tagged "huawei", the same shape the MiPush and vivo receivers send.
 */
package com.ll100.small_coin

import android.content.Intent

import com.huawei.hms.push.HmsMessageService

class HuaweiPushService: HmsMessageService() {
    override fun onNewToken(token: String?) {
        Intent().apply {
            action = "com.ll100.small-corn.RECEIVE_TOKEN"
            setPackage(packageName)
            putExtra("token", token)
            putExtra("pusher", "huawei")
            application.startService(this)
        }
    }
}
