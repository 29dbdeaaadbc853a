// Stand-in for LeanCloud's PushService (not served; vendor SDK): subscribing adds a channel to the
// current installation's channels and unsubscribing takes it out; nothing goes to a push service.
package com.avos.avoscloud

import android.app.Activity
import android.content.Context

object PushService {
  @JvmStatic
  fun subscribe(context: Context, channel: String, cls: Class<out Activity>?) {
    val channels = AVInstallation.getCurrentInstallation().channels
    synchronized(channels) { channels.add(channel) }
  }

  @JvmStatic
  fun unsubscribe(context: Context, channel: String) {
    val channels = AVInstallation.getCurrentInstallation().channels
    synchronized(channels) { channels.remove(channel) }
  }

  @JvmStatic
  fun setDefaultChannelId(context: Context, channelId: String) {
  }

  @JvmStatic
  fun setNotificationIcon(icon: Int) {
  }
}
