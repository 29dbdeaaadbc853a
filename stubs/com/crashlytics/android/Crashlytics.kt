// Stand-in for Fabric Crashlytics (not served): with no crash service here, a reported exception
// is written to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
  @JvmStatic
  fun logException(throwable: Throwable?) {
    Log.e("Crashlytics", "Logged exception", throwable)
  }
}
