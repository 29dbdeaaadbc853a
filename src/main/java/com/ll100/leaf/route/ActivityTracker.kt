/*
 * Counts started activities to detect when the whole app goes to the background and comes back,
 * and keeps the set of live main screens. When the count drops to zero the time is noted. On the
 * next start that brings the count back to one, every listener gets the elapsed seconds. Main
 * screens are added on create and removed on destroy.
 */
package com.ll100.leaf.route

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity

/**
 * Follows the activities of the app: tells the foreground listeners how long the app was in the
 * background when it comes back, and knows whether a main screen is running.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
  private val listeners = ArrayList<ForegroundListener>()
  private val mainActivities = HashSet<Activity>()
  private var startedCount = 0
  private var backgroundSince: Long? = null

  fun addListener(listener: ForegroundListener) {
    listeners.add(listener)
  }

  /**
   * The version of the launch flow this tracker follows; LaunchActivity routes when it matches.
   */
  fun lastVersion(): Int {
    return VERSION
  }

  fun isMainActivityStarted(): Boolean {
    return mainActivities.isNotEmpty()
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    if (activity is StudentMainActivity || activity is TeacherMainActivity) {
      mainActivities.add(activity)
    }
  }

  override fun onActivityStarted(activity: Activity) {
    startedCount += 1
    val since = backgroundSince
    // The first start after launch has no noted time, so listeners are not told. Example: stopped
    // at 10000 ms and started again at 12500 ms of elapsedRealtime gives 2.5 seconds.
    if (startedCount == 1 && since != null) {
      backgroundSince = null
      val seconds = (SystemClock.elapsedRealtime() - since) / 1000.0
      for (listener in listeners) {
        listener.onResumedAfter(seconds)
      }
    }
  }

  override fun onActivityResumed(activity: Activity) {
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
    startedCount -= 1
    if (startedCount == 0) {
      backgroundSince = SystemClock.elapsedRealtime()
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityDestroyed(activity: Activity) {
    // Every destroyed activity is removed, and activities that were never added leave the set
    // unchanged.
    mainActivities.remove(activity)
  }

  companion object {
    const val VERSION = 1
  }
}
