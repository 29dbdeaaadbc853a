/*
 * Registers with HeytapPushManager on initialize and, when the register callback succeeds, reports
 * the regId to the PushRegistrar under code "oppo"; topic calls do nothing for this provider.
 */
package com.ll100.small_coin

import android.content.Context

import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

class OppoPushProvider(private val context: Context, private val appKey: String, private val appSecret: String, val client: PushRegistrar): PushProvider {
    override val code = "oppo"
    private val listener = object : ICallBackResultService {
        override fun onRegister(responseCode: Int, regId: String) {
            // A non-zero response code means no device update is sent.
            if (responseCode != 0) return
            // Empty handlers discard both the result and any error of the update.
            client.updateDeviceIfChanged(regId, code).subscribe({}, {})
        }
    }

    override fun syncTopics(topics: List<String>) {}

    override fun clearTopics() {}

    override fun initialize() {
        HeytapPushManager.register(context, appKey, appSecret, listener)
        HeytapPushManager.requestNotificationPermission()
    }
}
