// Stand-in for Huawei push's HmsMessaging (not served; vendor SDK): when first asked for, it makes
// a push token and hands it to the app's HmsMessageService; topics are kept in memory. Nothing
// goes to a push service.
package com.huawei.hms.push

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.UUID

class HmsMessaging private constructor(context: Context) {
  private val topics = LinkedHashSet<String>()

  init {
    val token = "hms-" + UUID.randomUUID().toString()
    try {
      context.startService(Intent(ACTION_MESSAGING_EVENT).setPackage(context.packageName).putExtra(EXTRA_TOKEN, token))
    } catch (e: RuntimeException) {
      Log.w("HmsMessaging", "Could not hand the push token to the app's service", e)
    }
  }

  fun subscribe(topic: String) {
    // Only records the topic and returns nothing, unlike HMS, whose subscribe returns a Task that
    // completes when the server answers.
    synchronized(topics) { topics.add(topic) }
  }

  fun unsubscribe(topic: String) {
    synchronized(topics) { topics.remove(topic) }
  }

  companion object {
    internal const val ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT"
    internal const val EXTRA_TOKEN = "push_token"

    @Volatile private var instance: HmsMessaging? = null

    @JvmStatic
    fun getInstance(context: Context): HmsMessaging =
      instance ?: synchronized(this) { instance ?: HmsMessaging(context).also { instance = it } }
  }
}
