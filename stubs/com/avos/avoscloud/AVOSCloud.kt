// Stand-in for LeanCloud's AVOSCloud (not served; vendor SDK): the app initializes it with its
// app id and key; there is no LeanCloud service here, so nothing else happens.
package com.avos.avoscloud

import android.content.Context

object AVOSCloud {
  /**
   * Empty here; LeanCloud's sets up its SDK.
   */
  @JvmStatic
  fun initialize(context: Context, applicationId: String, clientKey: String) {
  }
}
