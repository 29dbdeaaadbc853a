// Stand-in for Facebook's Stetho debug bridge (not served): the app only starts it; there is no
// Chrome DevTools here, so starting it does nothing.
package com.facebook.stetho

import android.content.Context

object Stetho {
  @JvmStatic
  fun initializeWithDefaults(context: Context) {
  }
}
