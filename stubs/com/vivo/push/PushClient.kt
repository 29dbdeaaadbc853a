// Stand-in for vivo push's PushClient (not served; vendor SDK): turning push on makes a
// registration id and broadcasts it to the app's OpenClientPushMessageReceiver; topics are kept in
// memory. Nothing goes to a push service.
package com.vivo.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

class PushClient private constructor(private val context: Context) {
  private val handler = Handler(Looper.getMainLooper())
  private val regId by lazy { "vivo-" + UUID.randomUUID().toString() }
  private val topicSet = LinkedHashSet<String>()

  val topics: List<String>
    get() = synchronized(topicSet) { topicSet.toList() }

  /**
   * Does nothing here; in the vivo SDK this sets the push client up and has to be called before
   * the other calls.
   */
  fun initialize() {
  }

  fun turnOnPush(listener: IPushActionListener?) {
    context.sendBroadcast(Intent(ACTION_RECEIVE).setPackage(context.packageName).putExtra(EXTRA_REG_ID, regId))
    answer(listener)
  }

  fun setTopic(topic: String, listener: IPushActionListener?) {
    synchronized(topicSet) { topicSet.add(topic) }
    answer(listener)
  }

  fun delTopic(topic: String, listener: IPushActionListener?) {
    synchronized(topicSet) { topicSet.remove(topic) }
    answer(listener)
  }

  private fun answer(listener: IPushActionListener?) {
    // Always reports 0 (success) on the main thread; the vivo SDK passes the real state code of
    // the action.
    if (listener != null) handler.post { listener.onStateChanged(0) }
  }

  companion object {
    internal const val ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE"
    internal const val EXTRA_REG_ID = "reg_id"
    internal const val EXTRA_NOTIFICATION = "notification_message"

    @Volatile private var instance: PushClient? = null

    @JvmStatic
    fun getInstance(context: Context): PushClient =
      instance ?: synchronized(this) { instance ?: PushClient(context.applicationContext ?: context).also { instance = it } }
  }
}
