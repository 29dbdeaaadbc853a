// Stand-in for Heytap (OPPO) push's HeytapPushManager (not served; vendor SDK): registering makes
// a registration id and hands it to the callback on the main thread. Nothing goes to a push
// service, and no permission is asked for.
package com.heytap.msp.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.UUID

object HeytapPushManager {
  private val registerId by lazy { "heytap-" + UUID.randomUUID().toString() }

  @JvmStatic
  fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
    Handler(Looper.getMainLooper()).post { callback.onRegister(0, registerId) }
  }

  @JvmStatic
  fun requestNotificationPermission() {
  }
}
