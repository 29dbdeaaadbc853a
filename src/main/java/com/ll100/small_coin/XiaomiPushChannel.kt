/*
 * Xiaomi push provider that registers with MiPushClient and reconciles topics against those the
 * SDK reports for this context, unsubscribing extra ones and subscribing missing ones.
 */
package com.ll100.small_coin

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient

class XiaomiPushChannel(
    private val context: Context,
    private val appId: String,
    private val appKey: String
) : PushProvider {

  override val code: String = "xiaomi"

  override fun initialize() {
    MiPushClient.registerPush(context, appId, appKey)
  }

  /**
   * No local list is kept here; each call reads the current topics from the SDK, so repeated calls
   * with the same list make no changes.
   */
  override fun syncTopics(newTopics: List<String>) {
    val registeredTopics = MiPushClient.getAllTopic(context)

    for (topic in registeredTopics - newTopics) {
      MiPushClient.unsubscribe(context, topic, null)
    }
    for (topic in newTopics - registeredTopics) {
      MiPushClient.subscribe(context, topic, null)
    }
  }

  override fun clearTopics() {
    val registeredTopics = MiPushClient.getAllTopic(context)
    for (topic in registeredTopics) {
      MiPushClient.unsubscribe(context, topic, null)
    }
  }
}
