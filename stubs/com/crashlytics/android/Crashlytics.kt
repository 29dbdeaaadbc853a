// Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics (not served): only the
// members the app calls. Nothing is sent anywhere.
package com.crashlytics.android

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
    }
}
