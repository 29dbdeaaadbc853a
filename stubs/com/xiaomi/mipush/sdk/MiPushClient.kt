// Stand-in for Xiaomi push's MiPushClient (not served; vendor SDK): registering makes a
// registration id and broadcasts it to the app's PushMessageReceiver; subscribed topics are kept
// in memory. Nothing goes to a push service.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import java.util.UUID

object MiPushClient {
  internal const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
  internal const val EXTRA_COMMAND = "key_command"
  internal const val EXTRA_MESSAGE = "key_message"
  internal const val COMMAND_REGISTER = "register"

  private val regId by lazy { "mi-" + UUID.randomUUID().toString() }
  private val topics = LinkedHashSet<String>()

  @JvmStatic
  fun registerPush(context: Context, appId: String, appKey: String) {
    val result = MiPushCommandMessage(COMMAND_REGISTER, listOf(regId), 0L)
    context.sendBroadcast(Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName).putExtra(EXTRA_COMMAND, result))
  }

  @JvmStatic
  fun getAllTopic(context: Context): List<String> = synchronized(topics) { topics.toList() }

  @JvmStatic
  fun subscribe(context: Context, topic: String, category: String?) {
    synchronized(topics) { topics.add(topic) }
  }

  @JvmStatic
  fun unsubscribe(context: Context, topic: String, category: String?) {
    synchronized(topics) { topics.remove(topic) }
  }
}
