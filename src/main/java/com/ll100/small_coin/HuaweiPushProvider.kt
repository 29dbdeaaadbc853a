/*
 * Keeps HMS topic subscriptions in step with a wanted list by remembering the last applied topics
 * in currentTopics and subscribing or unsubscribing only the difference; isEmuiDevice reads a
 * system property to detect EMUI.
 */
package com.ll100.small_coin

import android.content.Context

import com.huawei.hms.android.HwBuildEx
import com.huawei.hms.push.HmsMessaging

class HuaweiPushProvider(private val context: Context, private var currentTopics: List<String>): PushProvider {
    override val code = "huawei"
    private val messaging = HmsMessaging.getInstance(context)

    companion object {
        // The property defaults to 0 when absent, so any non-zero API level counts as EMUI.
        fun isEmuiDevice(): Boolean {
            return HwBuildEx.getSystemPropertiesInt("ro.build.hw_emui_api_level", 0) != 0
        }
    }

    /**
     * Diffs against currentTopics and then stores topics, so a later sync or clearTopics sees
     * the latest list.
     */
    override fun syncTopics(topics: List<String>) {
        // With currentTopics [a, b] and topics [b, c], a is unsubscribed here and c is subscribed
        // below.
        val removedTopics = currentTopics - topics
        for (removedTopic in removedTopics) {
            messaging.unsubscribe(removedTopic)
        }
        val addedTopics = topics - currentTopics
        for (addedTopic in addedTopics) {
            messaging.subscribe(addedTopic)
        }
        currentTopics = topics
    }

    /**
     * The reset means a following syncTopics subscribes every topic again.
     */
    override fun clearTopics() {
        for (item2 in currentTopics) {
            messaging.unsubscribe(item2)
        }
        currentTopics = listOf()
    }

    override fun initialize() {}
}
